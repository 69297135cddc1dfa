/*
 * Offers a button that opens the track's artist through openEntity, using an entity built from the
 * track's own artist fields.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.Track

@Composable
internal fun ColumnScope.ArtistButton(track: Track, openEntity: (CollectionItem) -> Unit) {
    // Blank artist ids draw no button at all.
    if (track.artistId.isNotBlank()) {
        TextButton(onClick = { openEntity(CollectionItem(track.artistId, track.artist, type = "artist")) }) { Text("Abrir artista") }
    }
}
