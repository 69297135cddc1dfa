/*
 * Draws a horizontally scrolling row of category chips whose selection lives in a MutableState
 * owned by the caller. Tapping a chip writes its label into that state. Each chip compares its
 * label with the state to pick its colors, so the row recomposes with the new highlight.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SearchTabs(selectedTab: MutableState<String>) {
    // The labels double as selection values, so selectedTab must hold one of these exact strings
    // or no tab appears selected.
    val tabs = listOf("Todos", "Músicas", "Artistas", "Álbuns e singles", "Playlists e mixes", "Vídeos")
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(tabs.size) { index ->
            val tab = tabs[index]
            // The match is an exact string comparison. For example, "Álbuns e singles" selects the
            // fourth chip, while "álbuns" selects none.
            val selected = selectedTab.value == tab
            // Clipping comes before background and clickable, so the fill and the touch ripple
            // stay inside the pill shape. Padding comes last, so the whole padded area is
            // tappable.
            Text(
                tab,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) Wine else Panel2)
                    .border(1.dp, if (selected) Red else Line, RoundedCornerShape(50))
                    .clickable { selectedTab.value = tab }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                fontSize = 12.sp,
            )
        }
    }
}
