/*
 * Turns an index into a content type by applying contentType to items[index]; an index outside
 * items throws.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.CollectionItem

class LibraryItemContentType(
    private val contentType: (CollectionItem) -> Any?,
    private val items: List<CollectionItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
