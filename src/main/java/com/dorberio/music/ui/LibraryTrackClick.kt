package com.dorberio.music.ui

import com.dorberio.music.data.Track

/**
 * Click handler bound to one track of a library list; calls onItem with that track. tracks is the
 * list the row belongs to, so a new list gives a new handler.
 */
internal class LibraryTrackClick(
    private val onItem: (Track) -> Unit,
    private val track: Track,
    private val tracks: List<Track>,
) : () -> Unit {
    override fun invoke() = onItem(track)
}
