package com.dorberio.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.dorberio.music.data.ConnectSnapshot
import com.dorberio.music.data.Track

@Composable
internal fun UpNextSiteGroup(connect: ConnectSnapshot, queue: List<Track>, state: PlayerState, actions: PlaybackActions, showQueue: MutableState<Boolean>) {
    SiteGroup("A SEGUIR", if (connect.active) connect.activeDevice?.name ?: "DORBERIO Connect" else "Seleção atual", 22) {
        // Dropping index + 1 items leaves only the tracks after the current one. With
        // index 3, items from index 4 on are shown. The floor of 0 keeps drop's count from
        // going negative.
        val next = queue.drop((state.index + 1).coerceAtLeast(0))
        if (next.isEmpty()) {
            Text("Fim do contexto atual.", color = Ivory.copy(alpha = .64f), fontSize = 15.sp)
        } else {
            next.take(10).forEachIndexed { offset, track ->
                TrackRow(track, onClick = { actions.select(queue.size - next.size + offset) })
            }
            // The full-queue button appears only when more than the 10 listed tracks remain.
            if (next.size > 10) {
                SpotifyButton("Ver fila completa (${next.size})") { showQueue.value = true }
            }
        }
    }
}
