package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.HomeSection
import com.dorberio.music.data.CollectionItem

@Suppress
internal class HomeItemsIndexedDefault3(
    private val items: List<*>,
    private val onItem: (CollectionItem) -> Unit,
    private val onViewAll: (HomeSection) -> Unit
) {

    @Composable
    fun LazyItemScope.invoke(idx: Int) {
        // The cast throws if an item is not a HomeSection.
        val section = items[idx] as HomeSection

        // Passes a one-based position: index 0 becomes 1.
        Section(section, onItem, onViewAll, idx + 1)
    }
}
