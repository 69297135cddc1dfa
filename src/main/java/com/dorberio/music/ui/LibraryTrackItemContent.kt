/*
 * Draws the track at a lazy list index as a TrackRow, passing along the view model and the
 * Bootstrap value, which may be null.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.Track

internal class LibraryTrackItemContent(
    private val items: List<Any>,
    private val onItem: (Track) -> Unit,
    private val tracks: List<Track>,
    private val vm: MainViewModel,
    private val data: Bootstrap?,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val t = items[i] as Track
        // The click wrapper is rebuilt only when onItem, the track or the track list changes.
        val onClick = remember(onItem, t, tracks) { LibraryTrackClick(onItem, t, tracks) }
        TrackRow(t, onClick, vm, data)
    }
}
