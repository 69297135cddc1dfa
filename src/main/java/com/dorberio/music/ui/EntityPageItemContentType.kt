/*
 * Gives each list index a content type of null, after first reading that index's track.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.Track

internal class EntityPageItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
