/*
 * Draws one row of a lazy radio grid, where each list entry holds the stations for that row. Every
 * station sits in a weight-1 box, so the cards share the row width evenly. A card is flagged
 * current when its id equals currentRadioId and favorite when its id is in radioFavorites. The
 * shared playing flag and the three callbacks go to every card unchanged.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorberio.music.radio.RadioStation
import com.dorberio.music.radio.RadioStationCard

internal class LibraryRadioItemContent(
    private val items: List<Any>,
    private val columns: Int,
    private val currentRadioId: String,
    private val radioPlaying: Boolean,
    private val radioFavorites: Set<String>,
    private val onToggleRadioFavorite: (String) -> Unit,
    private val onTuneRadio: (RadioStation) -> Unit,
    private val onPauseRadio: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val rowItems = items[i] as List<RadioStation>
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEach { station ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    RadioStationCard(
                        station = station,
                        station.id == currentRadioId,
                        radioPlaying,
                        isFavorite = station.id in radioFavorites,
                        onToggleFavorite = onToggleRadioFavorite,
                        onTune = onTuneRadio,
                        onPause = onPauseRadio,
                    )
                }
            }
            // Pad a short last row so every card keeps the same width
            repeat(columns - rowItems.size) {
                // With columns = 3 and two stations, one spacer fills the third weight-1 slot; if
                // a row held more than columns stations, repeat gets a negative count and adds
                // nothing.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
