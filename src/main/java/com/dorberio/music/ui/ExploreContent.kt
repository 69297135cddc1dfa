/*
 * Lays out the explore page as a fixed vertical sequence inside one lazy list item: a heading, two
 * chart groups and a wrapping row of category chips, separated by spacers. onBrowse is passed down
 * unchanged to both chart links and to every chip, so all navigation from this block goes through
 * that one callback.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorberio.music.data.MusicCategory

@Composable
internal fun LazyItemScope.ExploreContent(
    onBrowse: (String, String, String) -> Unit,
    categories: List<MusicCategory>
) {
    SiteHeading(
        "EXPLORE DORBERIO",
        "Descobrir sem limites",
        "Charts Brasil e Global, novidades, gêneros, moods e seleções editoriais em fluxo vertical."
    )
    Spacer(Modifier.height(28.dp))
    SiteGroup("CHARTS BRASIL", "Em alta agora", content = { TrendingBrazilLink(onBrowse) })
    Spacer(Modifier.height(17.dp))
    SiteGroup("CHARTS GLOBAL", "O mundo está ouvindo", content = { ChartsGlobalLink(onBrowse) })
    Spacer(Modifier.height(36.dp))
    Text("Gêneros e moods", fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    // FlowRow wraps chips onto new lines as the width runs out, with 7dp between chips on a line
    // and 7dp between lines.
    FlowRow(
        Modifier.padding(vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        content = { ExploreCategoryChips(categories, onBrowse) }
    )
}
