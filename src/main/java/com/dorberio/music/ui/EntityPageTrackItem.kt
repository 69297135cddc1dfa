/*
 * Renders the track at a given list index as a TrackRow, together with its 1-based position, the
 * view model and the bootstrap data.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.EntityDetail
import com.dorberio.music.data.Track

internal class EntityPageTrackItem(
    private val items: List<Track>,
    private val onTrack: (Track, EntityDetail) -> Unit,
    private val detail: EntityDetail,
    private val vm: MainViewModel,
    private val data: Bootstrap,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // The remembered click lambda is rebuilt only when onTrack, track or detail changes; the
        // detail item goes to TrackRow only when its type is "user-playlist", otherwise null.
        TrackRow(
            track,
            remember(onTrack, track, detail) { { onTrack(track, detail) } },
            vm,
            data,
            index + 1,
            detail.item.takeIf { it.type == "user-playlist" },
        )
    }
}
