/*
 * Picks one of two layouts for the expanded player by the wide flag: a Row that splits the width
 * between artwork and controls, or a centered Column that stacks them. Both branches pass
 * PlayerControls the same arguments. The three MutableState flags belong to the caller and change
 * only through the lambdas passed here.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.ConnectSnapshot
import com.dorberio.music.data.Track

// Artwork and controls of the expanded player: side by side when wide, stacked otherwise.
@Composable
internal fun LazyItemScope.ExpandedPlayerItemContent(
    wide: Boolean,
    track: Track,
    artworkLimit: Dp,
    model: MainViewModel,
    bootstrap: Bootstrap,
    state: PlayerState,
    actions: PlaybackActions,
    snapshot: ConnectSnapshot,
    liked: MutableState<Boolean>,
    devices: () -> Unit,
    openEntity: (CollectionItem) -> Unit,
    playlists: MutableState<Boolean>,
    showQueue: MutableState<Boolean>,
) {
    if (wide) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The weights 0.8 and 1 give the artwork 0.8/1.8 of the width left after the 24dp gap,
            // capped at artworkLimit. In a 624dp row that is 600 × 0.8/1.8 ≈ 267dp.
            PlayerArtwork(track, Modifier.widthIn(max = artworkLimit).weight(0.8f))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Liked goes in as a value plus a setter. The playlist and queue lambdas only set
                // their flags to true, so closing those views is up to whatever reads the flags.
                PlayerControls(model, bootstrap, track, state, actions, snapshot, liked.value, { liked.value = it }, { playlists.value = true }, { showQueue.value = true }, devices, openEntity, wide = false)
            }
        }
    } else {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Spacer(Modifier.height(24.dp))
            // Stacked artwork takes 82% of the column width up to 360dp. A 400dp column gives
            // 328dp; a 480dp column would give 393.6dp, which is clamped to 360dp.
            PlayerArtwork(track, Modifier.widthIn(max = 360.dp).fillMaxWidth(.82f))
            Spacer(Modifier.height(28.dp))
            PlayerControls(model, bootstrap, track, state, actions, snapshot, liked.value, { liked.value = it }, { playlists.value = true }, { showQueue.value = true }, devices, openEntity, wide = true)
        }
    }
}
