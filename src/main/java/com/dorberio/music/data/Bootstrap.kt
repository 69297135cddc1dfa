/*
 * Bundles one snapshot of user state into an immutable value: a csrf string, display name, home
 * sections, track lists, queue and collection lists.
 */
package com.dorberio.music.data

/**
 * Being a data class, it compares by all eleven fields, and copy() replaces chosen fields while
 * sharing the same list references.
 */
data class Bootstrap(
    val csrf: String,
    val displayName: String,
    val sections: List<HomeSection>,
    val likes: List<Track>,
    val history: List<Track>,
    val playlists: List<CollectionItem>,
    val library: List<CollectionItem>,
    val savedAlbums: List<CollectionItem>,
    val savedPlaylists: List<CollectionItem>,
    val followedArtists: List<CollectionItem>,
    val queue: List<Track>,
)
