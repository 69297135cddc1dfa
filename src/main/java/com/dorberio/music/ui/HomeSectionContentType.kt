package com.dorberio.music.ui

internal class HomeSectionContentType(private val items: List<*>) : (Int) -> Any? {
    // Looks up the item at the index; sections have no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though null is always returned.
        items[index]
        return null
    }
}
