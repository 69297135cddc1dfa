/*
 * Closed set of commands for local playback: simple transport actions are singletons, Seek carries
 * a position in milliseconds, Select a queue index, and Append adds items.
 */
package com.dorberio.music.playback

import androidx.media3.common.MediaItem

sealed interface LocalPlaybackCommand {
    data object Play : LocalPlaybackCommand
    data object Pause : LocalPlaybackCommand
    data object Next : LocalPlaybackCommand
    data object Previous : LocalPlaybackCommand
    data class Seek(val positionMs: Long) : LocalPlaybackCommand
    data class Select(val index: Int) : LocalPlaybackCommand
    data object ToggleShuffle : LocalPlaybackCommand
    data object CycleRepeat : LocalPlaybackCommand
    data object Clear : LocalPlaybackCommand
    /**
     * Carries a whole queue together with its start index, position, play flag, shuffle flag and
     * repeat mode, so one command can reset all player state at once.
     */
    data class Replace(
        val items: List<MediaItem>,
        val index: Int,
        val positionMs: Long,
        val playing: Boolean,
        val shuffle: Boolean,
        val repeatMode: Int
    ) : LocalPlaybackCommand
    data class Append(val items: List<MediaItem>) : LocalPlaybackCommand
}
