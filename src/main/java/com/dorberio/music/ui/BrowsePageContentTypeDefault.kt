/*
 * Supplies a content-type function that returns null for every item.
 */
package com.dorberio.music.ui

object BrowsePageContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
