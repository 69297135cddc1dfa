/*
 * Renders the HomeSection at index in items through Section. Items must hold a HomeSection at that
 * index, or the cast throws.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection

internal class ExploreSectionItem(
    private val items: List<Any?>,
    private val onItem: (CollectionItem) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val section = items[index] as HomeSection
        // Position is one-based, so index 0 gives position 1.
        Section(section, onItem, position = index + 1)
    }
}
