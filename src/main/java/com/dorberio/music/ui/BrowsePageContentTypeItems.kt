/*
 * Maps a list index to the content type of the item there; out-of-range indexes throw.
 */
package com.dorberio.music.ui

class BrowsePageContentTypeItems(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
