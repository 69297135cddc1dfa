/*
 * Renders the home section at a given list index with Section, passing onItem through so that item
 * clicks reach the caller.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection

internal class EntityPageSectionItem(
    private val items: List<HomeSection>,
    private val onItem: (CollectionItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        Section(it, onItem)
    }
}
