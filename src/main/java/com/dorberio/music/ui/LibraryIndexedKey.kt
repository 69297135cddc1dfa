/*
 * Builds a list key from an index together with the item at that index.
 */
package com.dorberio.music.ui

internal class LibraryIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
