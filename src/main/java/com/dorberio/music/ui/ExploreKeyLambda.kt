/*
 * Adapts an index-and-item key function to an index lookup into items.
 */
package com.dorberio.music.ui

private class ExploreKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
