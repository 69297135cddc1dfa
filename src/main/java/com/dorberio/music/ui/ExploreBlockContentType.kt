/*
 * Adapts an item-based content-type function to an index lookup into items.
 */
package com.dorberio.music.ui

private class ExploreBlockContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
