/*
 * Holds one snapshot of web player state; the defaults describe an empty, paused track with both
 * skip directions enabled and the "vivo" sound profile.
 */
package com.dorberio.music.playback

data class WebPlaybackState(
    val mediaId: String = "",
    val provider: String = "",
    val trackId: String = "",
    val playbackUrl: String = "",
    val title: String = "",
    val artist: String = "",
    val artwork: String = "",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val playing: Boolean = false,
    val hasPrevious: Boolean = true,
    val hasNext: Boolean = true,
    val soundProfile: String = "vivo",
)
