/*
 * Turns an index into a key by applying key to items[index]; an index outside items throws.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.CollectionItem

class LibraryItemKey(
    private val key: (CollectionItem) -> Any,
    private val items: List<CollectionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
