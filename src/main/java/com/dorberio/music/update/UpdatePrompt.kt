/*
 * Shows an app-update dialog with the version, optional notes and an optional status line. While
 * busy, both buttons are disabled and dismissal is ignored. A mandatory update also hides the
 * later button and blocks dismissal, so onUpdate is the only callback the user can trigger.
 */
package com.dorberio.music.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun UpdatePrompt(
    update: AppUpdate,
    busy: Boolean,
    status: String?,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy && !update.mandatory) onLater() },
        title = { Text("Atualização do app") },
        text = {
            Column {
                Text("DORBERIO Music ${update.versionName}")
                if (update.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(update.notes)
                }
                // The status line shows only for non-blank text, so null or "  " adds nothing.
                status.takeIf { !it.isNullOrBlank() }?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy,
                onClick = onUpdate,
            ) {
                // The label changes along with the enabled flag, so a busy dialog shows a disabled
                // "Preparando…" button.
                Text(if (busy) "Preparando…" else "Atualizar agora")
            }
        },
        dismissButton = {
            if (!update.mandatory) {
                TextButton(enabled = !busy, onClick = onLater) {
                    Text("Depois")
                }
            }
        },
    )
}
