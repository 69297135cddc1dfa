package com.dorberio.music.data

/**
 * Only id and title are required; other fields default to empty strings or "youtube_music".
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val artwork: String = "",
    val provider: String = "youtube_music",
    // 0 when unknown.
    val duration: Long = 0,
    val artistId: String = "",
    val albumId: String = "",
    // The track as raw JSON; "{}" when not given.
    val rawJson: String = "{}",
)
