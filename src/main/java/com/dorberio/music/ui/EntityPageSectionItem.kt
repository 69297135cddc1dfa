package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.HomeSection

/**
 * An index outside items throws from the list lookup; callers must stay within its size.
 */
private class EntityPageSectionItem(
    private val items: List<HomeSection>,
    private val onItem: (HomeSection) -> Unit,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        Section(it, onItem)
    }
}
