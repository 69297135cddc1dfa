/*
 * Renders one category from items as a pill-shaped, bordered, tappable label that calls onBrowse
 * through an ExploreBlockCategoryClick. The entry at index must be a MusicCategory, or the cast
 * throws.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorberio.music.data.MusicCategory

internal class ExploreBlockItem(
    private val items: List<Any?>,
    private val onBrowse: (String, String, String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index] as MusicCategory
        // RoundedCornerShape(50) rounds each corner by 50 percent, which gives a pill. Clip comes
        // before background so the fill is rounded, and padding comes after clickable so the
        // padded area also takes taps.
        Text(
            category.title,
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Panel2)
                .border(1.dp, Line, RoundedCornerShape(50))
                .clickable(onClick = remember(onBrowse, category) {
                    // remember keeps this handler while onBrowse and category stay equal, so
                    // recomposition does not hand clickable a new object.
                    ExploreBlockCategoryClick(onBrowse, category)
                })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}
