package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import com.dorberio.music.data.HomeSection

private class ExploreSectionItem(
    private val items: List<Any?>,
    private val onItem: (Any) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, index: Int, p3: Composer, p4: Int) {
        // Any item that is not a HomeSection throws ClassCastException.
        val section = items[index] as HomeSection
        // Position is one-based, so index 0 becomes position 1.
        Section(section, onItem, position = index + 1)
    }
}
