/*
 * Shows the track's artist as a titled group with the open-artist button as its body, spaced 18 dp
 * below whatever precedes it.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.Track

@Composable
internal fun ArtistSiteGroup(track: Track, openEntity: (CollectionItem) -> Unit) {
    Spacer(Modifier.height(18.dp))
    SiteGroup("ARTISTA", track.artist, 22) { ArtistButton(track, openEntity) }
}
