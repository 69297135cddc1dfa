package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorberio.music.data.MusicCategory

import kotlin.jvm.functions.Function3

/**
 * Builds the Explore page in a fixed order: heading, Brazil charts, global charts, then the genre
 * and mood chips.
 */
private class ExploreContent(
    private val onBrowse: (String, String, String) -> Unit,
    private val categories: List<MusicCategory>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        SiteHeading(
            "EXPLORE DORBERIO",
            "Descobrir sem limites",
            "Charts Brasil e Global, novidades, gêneros, moods e seleções editoriais em fluxo vertical."
        )
        // The gaps differ on purpose: 28, 17 and 36 dp separate the heading, the two chart groups
        // and the chip section.
        Spacer(Modifier.height(28.dp))
        SiteGroup("CHARTS BRASIL", "Em alta agora", content = ExploreChartsBrasil(onBrowse))
        Spacer(Modifier.height(17.dp))
        SiteGroup("CHARTS GLOBAL", "O mundo está ouvindo", content = ExploreChartsGlobal(onBrowse))
        Spacer(Modifier.height(36.dp))
        Text("Gêneros e moods", fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        // FlowRow wraps the chips onto new lines, with 7 dp between chips and between rows.
        FlowRow(
            Modifier.padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            content = ExploreCategoryChips(categories, onBrowse)
        )
    }
}
