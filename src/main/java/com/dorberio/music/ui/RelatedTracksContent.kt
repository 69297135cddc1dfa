/*
 * Lists related tracks as rows; a tap selects that track's index in queue, or its first occurrence
 * if it repeats.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dorberio.music.data.Track

@Composable
internal fun ColumnScope.RelatedTracksContent(related: List<Track>, actions: PlaybackActions, queue: List<Track>) {
    related.forEach { item -> TrackRow(item, onClick = { actions.select(queue.indexOf(item)) }) }
}
