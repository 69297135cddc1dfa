/*
 * Shows one category of search results by wrapping the title and list in a HomeSection and reusing
 * Section, with onItem receiving taps.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection

@Composable
internal fun LazyItemScope.SearchSection(title: String, list: List<CollectionItem>, onItem: (CollectionItem) -> Unit) {
    Section(HomeSection(title, list), onItem)
}
