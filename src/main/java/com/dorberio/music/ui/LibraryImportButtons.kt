/*
 * Draws two controls that both open the playlist import flow by setting the shared importState
 * flag to true.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.LibraryImportButtons(importState: MutableState<Boolean>) {
    // Both handlers only ever set the flag to true. Clearing it is left to whoever holds
    // importState.
    SiteLibraryLink(
        "＋",
        title = "Traga sua playlist",
        "Origem, sincronização e status ficam identificados.",
        onClick = remember { { importState.value = true } },
    )
    TextButton(onClick = remember { { importState.value = true } }) {
        Text("Importar playlist", color = Accent, fontWeight = FontWeight.Black)
    }
}
