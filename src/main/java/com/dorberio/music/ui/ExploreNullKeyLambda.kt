package com.dorberio.music.ui

/**
 * Always yields null, whatever item sits at the given index.
 */
private class ExploreNullKeyLambda(private val items: List<Any?>) : (Int) -> Any? {
    // The item is still read so an out-of-range index fails here.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
