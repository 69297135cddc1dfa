/*
 * Emits one rounded, outlined chip per category into the surrounding FlowRow, in list order.
 * Tapping a chip calls onBrowse with the category's title, "category" and its params. An empty
 * list emits nothing.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorberio.music.data.MusicCategory

@Composable
internal fun FlowRowScope.ExploreCategoryChips(
    categories: List<MusicCategory>,
    onBrowse: (String, String, String) -> Unit
) {
    // The handler is remembered on onBrowse and category, so it is rebuilt only when either one
    // changes. Unlike ExploreBlockItem, these chips have no fill.
    categories.forEach { category ->
        Text(
            category.title,
            Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, Line, RoundedCornerShape(50))
                .clickable(onClick = remember(onBrowse, category) {
                    { onBrowse(category.title, "category", category.params) }
                })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            fontSize = 12.sp
        )
    }
}
