package com.dorberio.music.data

/** Search results grouped by kind, as the search route returns them. */
data class SearchGroups(
    val top: List<CollectionItem> = emptyList(),
    val tracks: List<CollectionItem> = emptyList(),
    val artists: List<CollectionItem> = emptyList(),
    val albums: List<CollectionItem> = emptyList(),
    val playlists: List<CollectionItem> = emptyList(),
    val mixes: List<CollectionItem> = emptyList(),
    val videos: List<CollectionItem> = emptyList(),
)
