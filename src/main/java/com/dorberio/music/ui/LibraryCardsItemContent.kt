/*
 * Draws the item at a lazy list index as a Card, casting it to CollectionItem, so an entry of any
 * other type throws at that cast.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dorberio.music.data.CollectionItem

internal class LibraryCardsItemContent(
    private val items: List<Any>,
    private val onItem: (CollectionItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val item = items[i] as CollectionItem
        // Keyed on onItem and item, remember keeps one click wrapper across recompositions until
        // either one changes.
        val onClick = remember(onItem, item) { LibraryCardClick(onItem, item) }
        Card(item, onClick)
    }
}
