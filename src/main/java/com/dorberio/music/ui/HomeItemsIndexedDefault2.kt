package com.dorberio.music.ui

@Suppress
internal class HomeItemsIndexedDefault2(private val items: List<*>) : (Int) -> Any? {
    // Looks up the item at the index; sections have no content type.
    override fun invoke(idx: Int): Any? {
        // Indexing still throws for an out-of-range index, even though null is always returned.
        items[idx]
        return null
    }
}
