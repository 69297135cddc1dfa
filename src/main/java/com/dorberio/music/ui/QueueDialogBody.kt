package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberio.music.data.Track

/**
 * Header item of the queue dialog: the title, the close button, the now-playing row and the
 * "Próximas" heading.
 */
private class QueueDialogBody(
	private val items: List<Track>,
	private val current: Int,
	private val close: () -> Unit,
	private val actions: PlaybackActions
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override operator fun invoke(
		itemScope: LazyItemScope,
		composer: Composer,
		changed: Int
	) {
		// Skip only when the change bits report nothing changed and the composer allows skipping.
		if ((changed and 0x11) == 0x10 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}
		if (isTraceInProgress())
			traceEventStart(
				-2123720675,
				changed,
				-1,
				"com.dorberio.music.ui.QueueDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DorberioMusic.kt:1798)"
			)

		Row(
			modifier = Modifier.fillMaxWidth(),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.SpaceBetween
		) {
			Column(modifier = Modifier) {
				Kicker("FILA ATIVA")
				Text(
					text = "Sua fila",
					fontSize = 38.sp,
					fontWeight = FontWeight.SemiBold,
					lineHeight = 42.sp
				)
			}
			IconButton(
				onClick = close,
				content = { Icon(Icons.Filled.Close, contentDescription = null) }
			)
		}
		Text(
			text = "Tocando agora",
			fontSize = 22.sp,
			fontWeight = FontWeight.SemiBold,
			modifier = Modifier.padding(top = 28.dp, bottom = 14.dp)
		)
		// An out-of-range current, such as -1 or a value past the end, gives null, so no
		// now-playing row is drawn.
		val track = items.getOrNull(current)
		// This group keeps the optional row's slots from shifting the heading that follows.
		composer.startReplaceGroup(-786085774)
		if (track != null) {
			// Remembered toggle callback, recreated only when the actions change
			composer.startReplaceGroup(5004770)
			// The lambda is rebuilt only when actions changes, so TrackRow otherwise gets the same
			// instance.
			val invalid = composer.changed(actions)
			var onToggle = composer.rememberedValue()
			if (invalid || onToggle == Composer.Empty) {
				onToggle = { actions.toggle.invoke() }
				composer.updateRememberedValue(onToggle)
			}
			composer.endReplaceGroup()
			// The shown number is one-based: current 2 displays 3.
			TrackRow(
				track = track,
				onClick = onToggle as () -> Unit,
				number = current + 1
			)
		}
		composer.endReplaceGroup()
		Text(
			text = "Próximas",
			fontSize = 22.sp,
			fontWeight = FontWeight.SemiBold,
			modifier = Modifier.padding(top = 28.dp, bottom = 14.dp)
		)
		if (isTraceInProgress()) traceEventEnd()
	}
}
