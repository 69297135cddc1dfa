/*
 * Builds the expanded player screen inside a BoxWithConstraints: a top bar with a minimize button,
 * a caption naming the playback source, and device and queue buttons, then a scrolling list with
 * the hero, the controls, an optional artist row and up to four tracks by the same artist. Every
 * input is held as a constructor field, and the composable invoke reads the box's constraints to
 * size the layout. The MutableState flags for queue, playlists and liked are owned by the caller,
 * so the children and the queue button all write to that same state.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.ConnectSnapshot
import com.dorberio.music.data.Track

/**
 * The class is internal, so only code in this module can build and invoke it.
 */
@Suppress("LongParameterList")
internal class ExpandedPlayerBoxContent(
    private val track: Track,
    private val model: MainViewModel,
    private val bootstrap: Bootstrap,
    private val state: PlayerState,
    private val actions: PlaybackActions,
    private val snapshot: ConnectSnapshot,
    private val likedState: MutableState<Boolean>,
    private val devices: () -> Unit,
    private val openEntity: (CollectionItem) -> Unit,
    private val queue: List<Track>,
    private val close: () -> Unit,
    private val showQueueState: MutableState<Boolean>,
    private val playlistsState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Landscape is true only when width is strictly greater than height, so a square box gets
        // the narrow 20.dp padding.
        val isWide = boxScope.maxWidth > boxScope.maxHeight
        // This keeps the height between 100.dp and 390.dp. A maxHeight of 800.dp gives 690, capped
        // to 390. A maxHeight of 300.dp gives 190. A maxHeight of 150.dp gives 40, which is raised
        // to 100.
        val contentHeight = minOf(390.dp, maxOf(boxScope.maxHeight - 110.dp, 100.dp))
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = if (isWide) 36.dp else 20.dp, vertical = 0.dp)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(vertical = 8.dp),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                // The close callback is passed straight through, so minimizing is handled entirely
                // by the caller.
                IconButton(
                    close,
                    Modifier.semantics { contentDescription = "Minimizar player" },
                    content = DorberioMusicSingletons.minimizeIcon
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label switches on snapshot.active, and the subtitle below it follows the
                    // same flag.
                    Text(
                        if (snapshot.active) "DORBERIO CONNECT" else "TOCANDO AGORA",
                        color = Muted,
                        fontSize = 9.sp,
                        letterSpacing = 1.8.sp
                    )
                    Text(
                        if (snapshot.active) {
                            // This falls back to a generic label when Connect is active but no
                            // active device is reported.
                            snapshot.activeDevice?.name ?: "Dispositivo remoto"
                        } else {
                            "Seleção atual"
                        },
                        Modifier.padding(top = 4.dp),
                        fontSize = 12.sp
                    )
                }
                Row(verticalAlignment = Alignment.Top) {
                    // The devices button is left out entirely when the snapshot lists no devices,
                    // so the right-hand row may hold only the queue button.
                    if (snapshot.devices.isNotEmpty()) {
                        IconButton(devices, content = { ExpandedPlayerDeviceIcon(snapshot) })
                    }
                    // This only ever sets the flag to true. Hiding the queue is left to whoever
                    // else holds showQueueState.
                    IconButton(
                        { showQueueState.value = true },
                        content = DorberioMusicSingletons.queueIcon
                    )
                }
            }
            // weight(1f) gives the list all the height left after the top bar, so it scrolls
            // instead of pushing the bar off screen.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 28.dp)
            ) {
                item {
                    ExpandedPlayerItemContent(
                        isWide,
                        track,
                        contentHeight,
                        model,
                        bootstrap,
                        state,
                        actions,
                        snapshot,
                        likedState,
                        devices,
                        openEntity,
                        playlistsState,
                        showQueueState
                    )
                }
                item {
                    UpNextSiteGroup(
                        snapshot,
                        queue,
                        state,
                        actions,
                        showQueueState
                    )
                }
                // The artist row is skipped when the artist is empty or only whitespace.
                if (track.artist.isNotBlank()) {
                    item { ArtistSiteGroup(track, openEntity) }
                }
                // Tracks are matched by exact artist string, and the current track is excluded by
                // id. For example, a queue of A, B, A and C where the current track is A and C has
                // a different artist yields only B.
                val sameArtist = queue.filter { it.id != track.id && it.artist == track.artist }
                // distinctBy keeps the first occurrence of each id, so repeated queue entries
                // count once before the cap of four.
                val similar = sameArtist.distinctBy { it.id }.take(4)
                if (similar.isNotEmpty()) {
                    // The whole queue is passed along with the filtered list.
                    item { RelatedTracksSiteGroup(similar, actions, queue) }
                }
            }
        }
    }
}
