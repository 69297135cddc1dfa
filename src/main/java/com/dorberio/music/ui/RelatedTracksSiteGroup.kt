/*
 * Shows the related tracks as a titled section, spaced 18 dp below the previous content; their
 * rows select by position in the queue passed through.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorberio.music.data.Track

@Composable
internal fun RelatedTracksSiteGroup(related: List<Track>, actions: PlaybackActions, queue: List<Track>) {
    Spacer(Modifier.height(18.dp))
    SiteGroup("OUTRAS FAIXAS", "Mais deste contexto", 22) { RelatedTracksContent(related, actions, queue) }
}
