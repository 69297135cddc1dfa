/*
 * Groups one item with its tracks; the other fields default to empty or false.
 */
package com.dorberio.music.data

data class EntityDetail(
    val item: CollectionItem,
    val tracks: List<Track>,
    val secondary: List<HomeSection> = emptyList(),
    val description: String = "",
    val saved: Boolean = false,
    val followed: Boolean = false,
)
