/*
 * Renders one home section as a lazy list item: the index picks a HomeSection from the list, and
 * Section receives it with the item and view-all callbacks plus a one-based position.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.HomeSection
import com.dorberio.music.data.CollectionItem

internal class HomeSectionItem(
    private val items: List<HomeSection>,
    private val onItem: (CollectionItem) -> Unit,
    private val onViewAll: (HomeSection) -> Unit
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val section = items[index]

        // Passes a one-based position: index 0 becomes 1.
        Section(section, onItem, onViewAll, index + 1)
    }
}
