/*
 * The defaults describe an idle player: index -1, an empty queue and not playing.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.Track

internal data class PlayerState(
    val index: Int = -1,
    val playing: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
    val queue: List<Track> = emptyList(),
    val shuffle: Boolean = false,
    val repeatMode: Int = 0
)
