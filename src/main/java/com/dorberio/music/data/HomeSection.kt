/*
 * A titled item list whose identity is scope:key, or scope:title when the key is blank.
 */
package com.dorberio.music.data

data class HomeSection(
    val title: String,
    val items: List<CollectionItem>,
    val note: String = "",
    val key: String = "",
    val scope: String = "",
) { val identity: String get() = "$scope:${key.ifBlank { title }}" }
