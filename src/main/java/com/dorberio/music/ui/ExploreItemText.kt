package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

import kotlin.jvm.functions.Function3

/**
 * Shows one fixed string in the Muted color as a lazy list item.
 */
private class ExploreItemText(private val text: String) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) { Text(text, color = Muted) }
}
