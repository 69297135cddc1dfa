/*
 * Binds one item to a click callback, giving a no-argument function to call later.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.CollectionItem

internal class LibraryCardClick(
    private val onItem: (CollectionItem) -> Unit,
    private val item: CollectionItem,
) : () -> Unit {
    override fun invoke() = onItem(item)
}
