/*
 * Lists up to three tracks after the current one with 1-based numbers, and shows a button that
 * raises the full-queue flag.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorberio.music.data.Track

// Up to three tracks following the current one, plus a button to open the whole queue.
@Composable
internal fun ColumnScope.UpNextQueue(queue: List<Track>, state: PlayerState, actions: PlaybackActions, showQueue: MutableState<Boolean>) {
    // With index 4 in a ten-track queue, entries 5 to 7 show as numbers 6 to 8, and tapping one
    // selects its absolute index 5 + offset.
    queue.drop(state.index + 1).take(3).forEachIndexed { offset, queued ->
        TrackRow(queued, { actions.select(state.index + 1 + offset) }, number = state.index + 2 + offset)
    }
    // True on the last track, and for any index when the queue is empty, because lastIndex is then
    // -1.
    if (state.index >= queue.lastIndex) Text("Nenhuma próxima faixa.", color = Muted, fontSize = 13.sp)
    TextButton({ showQueue.value = true }) { Text("Ver fila completa", color = Color.White, fontWeight = FontWeight.SemiBold) }
}
