/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.dorberio.music.ui

private class ExploreBlockKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
