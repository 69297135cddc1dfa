/*
 * Draws the top of the queue dialog as lazy list item content: a title row with a close button,
 * the currently playing track, and the heading for upcoming tracks. The track is looked up in
 * items by the current index, and tapping it toggles playback through actions.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberio.music.data.Track

@Composable
internal fun LazyItemScope.QueueDialogHeader(
	items: List<Track>,
	current: Int,
	close: () -> Unit,
	actions: PlaybackActions
) {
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
	// getOrNull returns null when current is outside items, such as -1 or any index on an empty
	// list, so the now-playing row is skipped instead of throwing.
	val track = items.getOrNull(current)
	if (track != null) {
		// Remembered toggle callback, recreated only when the actions change
		// The lambda is rebuilt only when actions changes, so TrackRow otherwise gets the same
		// instance.
		val onToggle = remember(actions) { { actions.toggle.invoke() } }
		// Row numbers are one-based: current 0 displays as 1, and current 4 as 5.
		TrackRow(
			track = track,
			onClick = onToggle,
			number = current + 1
		)
	}
	// This heading is drawn even when nothing is playing or no tracks follow.
	Text(
		text = "Próximas",
		fontSize = 22.sp,
		fontWeight = FontWeight.SemiBold,
		modifier = Modifier.padding(top = 28.dp, bottom = 14.dp)
	)
}
