/*
 * Immutable record for one collection's display fields and track list.
 */
package com.dorberio.music.data

/**
 * trackCount is stored, never derived from tracks.
 */
data class CollectionItem(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val artwork: String = "",
    val type: String = "",
    val tracks: List<Track> = emptyList(),
    val provider: String = "youtube_music",
    val artistId: String = "",
    val albumId: String = "",
    val trackCount: Int = 0,
)
