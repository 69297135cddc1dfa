/*
 * Renders the clear-queue button as a lazy list item inside the queue dialog.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.QueueDialogClearAction(
	clear: () -> Unit,
	close: () -> Unit
) {
	// Remembered click handler: clears the queue, then closes the dialog
	val onClick = remember(clear, close) {
		{
			// Clear runs before close, so the queue is emptied even though the dialog leaves
			// composition right after.
			clear.invoke()
			close.invoke()
		}
	}
	SiteAction(
		text = "Limpar fila",
		onClick = onClick,
		modifier = Modifier
			.padding(top = 24.dp)
			.fillMaxWidth()
	)
}
