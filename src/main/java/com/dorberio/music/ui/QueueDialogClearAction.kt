package com.dorberio.music.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Footer item of the queue dialog: the "Limpar fila" button.
 */
private class QueueDialogClearAction(
	private val clear: () -> Unit,
	private val close: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
	override operator fun invoke(
		itemScope: LazyItemScope,
		composer: Composer,
		changed: Int
	) {
		if ((changed and 0x11) == 0x10 && composer.skipping) {
			composer.skipToGroupEnd()
			return
		}
		if (isTraceInProgress())
			traceEventStart(
				-207948214,
				changed,
				-1,
				"com.dorberio.music.ui.QueueDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DorberioMusic.kt:1807)"
			)

		// The remembered lambda captures these locals rather than the class instance.
		val close = close
		val clear = clear
		// Remembered click handler: clears the queue, then closes the dialog
		composer.startReplaceGroup(-1633490746)
		// Non-short-circuit or makes both changed calls always run, so each one reads its own
		// slot.
		val invalid = composer.changed(clear) or composer.changed(close)
		var onClick = composer.rememberedValue()
		if (invalid || onClick == Composer.Empty) {
			// The queue is cleared before the dialog closes.
			onClick = {
				clear.invoke()
				close.invoke()
			}
			composer.updateRememberedValue(onClick)
		}
		composer.endReplaceGroup()
		SiteAction(
			label = "Limpar fila",
			onClick = onClick as Function0<Unit>,
			modifier = Modifier
				.padding(top = 24.dp)
				.fillMaxWidth()
		)
		if (isTraceInProgress()) traceEventEnd()
	}
}
