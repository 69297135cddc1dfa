/*
 * Shows what clearing affinities removes and what it keeps, followed by a button that sets
 * resetState to true. The button only raises the flag and clears nothing itself.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LibraryResetButtons(resetState: MutableState<Boolean>) {
    // This text promises that likes, playlists, history and accounts are kept. Any change to what
    // the reset clears must keep this wording in step.
    Text(
        "Limpa apenas afinidades e recomendações derivadas. Curtidas, playlists, histórico e contas continuam intactos.",
        color = Muted,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
    TextButton(onClick = remember { { resetState.value = true } }) {
        Text("Limpar afinidades", color = Color(0xFFFF8A95), fontWeight = FontWeight.Black)
    }
}
