/*
 * Draws the item at an index as a PlaylistCollectionRow, passing that item and a LibraryCardClick
 * built from onItem and the same item.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dorberio.music.data.CollectionItem

class LibraryItemRow(
    private val items: List<CollectionItem>,
    private val onItem: (CollectionItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // The handler is remembered per onItem and item pair, so it is rebuilt only when either
        // one changes.
        val onClick = remember(onItem, item) { LibraryCardClick(onItem, item) }
        PlaylistCollectionRow(
            item,
            onClick,
        )
    }
}
