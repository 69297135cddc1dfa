/*
 * Draws the home section at a lazy-list index by passing it, with the shared item callback, to
 * Section.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.HomeItem
import com.dorberio.music.data.HomeSection

class BrowsePageItemContent(private val items: List<HomeSection>, private val onItem: (HomeItem) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val section = items[index]
        Section(section, onItem)
    }
}
