/*
 * Draws two stacked rows: a name field with a Criar button, then a sort toggle. The typed name
 * lives in the caller's playlistName state; the field writes to it and the button reads it, then
 * clears it. The sort order is not held here. A click only reports the negated alphabetic flag
 * through onAlphabeticChanged, so the label changes only after the caller passes in a new flag.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorberio.music.MainViewModel

import kotlin.text.isBlank
import kotlin.text.take

internal class LibraryPlaylistControls(
    private val vm: MainViewModel,
    private val playlistName: MutableState<String>,
    private val alphabetic: Boolean,
    private val onAlphabeticChanged: (Boolean) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The two rows stack in one column; a lazy item alone would draw them over each other.
        Column {
            // The click passes the current name to createPlaylist and only then clears it; in the
            // other order an empty string would be sent. Criar gets enabled = false for an empty
            // or all-space name, such as three spaces.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10f.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Box(modifier = Modifier.weight(1.0f)) {
                        // Every edit goes through take(120). Pasting 150 characters keeps the
                        // first 120, and shorter input is stored unchanged.
                        SiteInput(
                            value = playlistName.value,
                            onValueChange = {
                                // Playlist names are capped at 120 characters
                                playlistName.value = it.take(120)
                            },
                            placeholder = "Nome da nova playlist",
                        )
                    }
                    SiteAction(
                        text = "Criar",
                        onClick = {
                            vm.createPlaylist(playlistName.value)
                            playlistName.value = ""
                        },
                        primary = true,
                        enabled = !playlistName.value.isBlank(),
                    )
                },
            )
            // The 22 dp top padding sets this row apart from the creation row. The label reads A–Z
            // when alphabetic is true and Ouvidas recentemente otherwise.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 22f.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Text(
                        text = "Ordenar",
                        color = Muted,
                        fontSize = 12f.sp,
                    )
                    SiteAction(
                        text = if (alphabetic) "A–Z" else "Ouvidas recentemente",
                        onClick = {
                            onAlphabeticChanged(!alphabetic)
                        },
                    )
                },
            )
        }
    }
}
