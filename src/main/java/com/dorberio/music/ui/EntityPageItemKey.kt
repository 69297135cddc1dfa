/*
 * Builds a list item's key by passing its index and its track to the key function.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.Track

internal class EntityPageItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
