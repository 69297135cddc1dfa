/*
 * Returns null as the content type for every index, after reading that index's item.
 */
package com.dorberio.music.ui

internal class LibraryIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
