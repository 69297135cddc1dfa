/*
 * Renders a searchable grid of radio stations with a uf picker, a text query and an all/favourites
 * toggle, plus the plain helpers that filter stations and format their secondary text.
 * MusicRadiosScreen keeps the query, the favourites toggle and the selected uf in saveable state.
 * It recomputes the filtered list through filterRadioStations whenever any of those inputs
 * changes. It lays out a full-width header item followed by either one empty-state item or one
 * RadioStationCard per result. Favourites, the tuned station and play state come from the caller,
 * and the screen only reports taps back through onToggleFavorite, onTune and onPause.
 */
package com.dorberio.music.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorberio.music.ui.ArtShape
import com.dorberio.music.ui.MusicIcon

/**
 * Palette used by every composable here: RadioPanel backs the inputs, RadioPanelActive backs the
 * open picker list and the empty state, and RadioWine marks selected pills, the tuned border, the
 * badge tint and the playing label.
 */
private val RadioInk = Color(0xFF101114)
private val RadioPanel = Color(0xFF202127)
private val RadioPanelActive = Color(0xFF2E2028)
private val RadioIvory = Color(0xFFFFF6E6)
private val RadioChampagne = Color(0xFFF3DDAE)
private val RadioWine = Color(0xFFB8324D)
private val RadioMuted = Color(0xFFAAA6AC)
private val RadioOutline = Color(0xFF37343C)

/**
 * Keeps a station only if it passes three checks in order: favourites membership when
 * favoritesOnly is set, exact uf equality when uf is non-empty, then a case-insensitive substring
 * match of the trimmed query. A blank query matches everything, so with favoritesOnly false and uf
 * empty every station is kept in its original order. Example: query "  rock " trims to "rock" and
 * keeps a station whose tags include "Classic Rock".
 */
internal fun filterRadioStations(
    stations: List<RadioStation>,
    query: String,
    favoritesOnly: Boolean,
    favorites: Set<String>,
    uf: String,
): List<RadioStation> {
    // Trimming once here means surrounding spaces never block a match, and a whitespace-only query
    // counts as empty.
    val trimmed = query.trim()
    return stations.filter { station ->
        if (favoritesOnly && station.id !in favorites) return@filter false
        // This uf comparison is exact and case-sensitive, unlike the query match; the screen only
        // passes values taken straight from station.uf, so they line up.
        if (uf.isNotEmpty() && station.uf != uf) return@filter false
        if (trimmed.isEmpty()) return@filter true
        // Match the query against every descriptive field and tag, ignoring case.
        listOf(station.name, station.dial, station.city, station.state, station.uf, station.genre)
            .plus(station.tags)
            .any { it.contains(trimmed, ignoreCase = true) }
    }
}

/**
 * Builds the card's locality line from dial, then city and uf, joined by " · ", and drops blank
 * pieces. Example: dial "98.5 FM", city "Recife", uf "pe" gives "98.5 FM · Recife · PE". City
 * "Recife - PE" with uf "PE" gives "98.5 FM · Recife - PE". When every field is blank the result
 * is an empty string.
 */
internal fun radioLocality(station: RadioStation): String {
    val city = station.city.trim()
    // Skip the state code when the city text already ends with it.
    val uf = station.uf.trim().uppercase().takeUnless {
        // The isNotBlank guard stops a blank uf from counting as already present; that blank value
        // is then dropped by the filter below anyway.
        it.isNotBlank() && (
            city.equals(it, ignoreCase = true) ||
                city.endsWith(" · $it", ignoreCase = true) ||
                city.endsWith(" - $it", ignoreCase = true) ||
                city.endsWith(", $it", ignoreCase = true)
            )
    }.orEmpty()
    // distinct() drops the city part when it equals the dial text exactly. Example: dial and city
    // both "Central" with a blank uf yield just "Central".
    return listOf(
        station.dial.trim(),
        listOf(city, uf).filter(String::isNotBlank).joinToString(" · "),
    ).filter(String::isNotBlank).distinct().joinToString(" · ")
}

/**
 * Splits the raw genre on " · ", looks up each trimmed, lowercased part in the table, keeps
 * unknown parts as trimmed text, and rejoins them with the same separator. Example: "News · Talk ·
 * Forró" becomes "Notícias · Conversas · Forró". Both "top 40" and "hits" map to "Sucessos", so
 * "Top 40 · Hits" shows "Sucessos · Sucessos".
 */
internal fun radioGenreDisplay(raw: String): String {
    // Keys must be lowercase, because lookups lowercase the input before matching.
    val translated = mapOf(
        "entertainment" to "Entretenimento",
        "journalism" to "Jornalismo",
        "news" to "Notícias",
        "smooth jazz" to "Jazz suave",
        "talk" to "Conversas",
        "music" to "Música",
        "top 40" to "Sucessos",
        "hits" to "Sucessos",
    )
    // Only the exact " · " sequence splits; a comma-separated genre stays as one part and matches
    // only if the whole string is a key.
    return raw.split(" · ").joinToString(" · ") { part ->
        translated[part.trim().lowercase()] ?: part.trim()
    }
}

/**
 * The query, the favourites toggle and the selected uf survive recreation through
 * rememberSaveable, while the picker's open flag uses plain remember and starts closed again. The
 * caller owns stations, favourites, currentStationId and isPlaying, and must pass updated values
 * after the callbacks fire for any card to change. notice adds a highlighted line, hasMiniPlayer
 * enlarges the bottom padding, and isLoading only affects the empty-state box.
 */
@Composable
fun MusicRadiosScreen(
    stations: List<RadioStation>,
    currentStationId: String?,
    isPlaying: Boolean,
    favorites: Set<String>,
    onToggleFavorite: (String) -> Unit,
    onTune: (RadioStation) -> Unit,
    onPause: () -> Unit,
    notice: String? = null,
    compact: Boolean = false,
    hasMiniPlayer: Boolean = false,
    isLoading: Boolean = false,
) {
    var localQuery by rememberSaveable { mutableStateOf("") }
    var localFavoritesOnly by rememberSaveable { mutableStateOf(false) }
    var uf by rememberSaveable { mutableStateOf("") }
    var pickerExpanded by remember { mutableStateOf(false) }
    // Picker options are the distinct non-blank uf values in lexicographic order, recomputed only
    // when the station list changes.
    val ufs = remember(stations) { stations.map { it.uf }.filter(String::isNotBlank).distinct().sorted() }
    // Keyed on every input of filterRadioStations, so a favourites update from the caller
    // refilters immediately while the favourites toggle is on.
    val filtered = remember(stations, localQuery, localFavoritesOnly, favorites, uf) {
        filterRadioStations(stations, localQuery, localFavoritesOnly, favorites, uf)
    }

    // BoxWithConstraints supplies maxWidth, so the column count follows the space this screen
    // receives rather than the whole display.
    BoxWithConstraints(Modifier.fillMaxSize().background(RadioInk)) {
        // Example: a width of 800.dp that is not compact gives 4 columns, while compact forces 2
        // at any width.
        val columns = when {
            compact || maxWidth < 420.dp -> 2
            maxWidth < 720.dp -> 3
            maxWidth < 1_040.dp -> 4
            maxWidth < 1_360.dp -> 5
            else -> 6
        }

        LazyVerticalGrid(
            state = rememberLazyGridState(),
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(54.dp, 15.dp, 58.dp, if (hasMiniPlayer) 112.dp else 54.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // maxLineSpan makes the header fill a whole row at any column count, and it scrolls
            // away with the grid.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.testTag("music.radios.hero")) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Emissoras do Brasil", color = RadioIvory, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            Text("BRASIL", color = RadioMuted, fontSize = 10.sp, letterSpacing = 1.sp)
                            Box(
                                Modifier
                                    .size(width = 32.dp, height = 18.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFF22B04E))
                                    .testTag("music.radios.brazil.flag"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(Modifier.size(13.dp).clip(RectangleShape).background(RadioWine))
                            }
                        }
                    }
                    Spacer(Modifier.height(11.dp))
                    // Tapping this row only opens the list; the list closes only when an entry is
                    // chosen.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(43.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(RadioPanel)
                            .clickable { pickerExpanded = true }
                            .testTag("music.radios.state.picker"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spacer(Modifier.width(18.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                uf.ifEmpty { "Todos os estados" },
                                color = RadioIvory,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                if (uf.isEmpty()) "Fornecidos e validados" else "Lista salva em memória",
                                color = RadioMuted,
                                fontSize = 10.sp,
                            )
                        }
                        Text("⌄", color = RadioChampagne, fontSize = 20.sp)
                        Spacer(Modifier.width(16.dp))
                    }
                    // The list sits inline inside the header item, so opening it pushes the search
                    // field and cards down instead of overlaying them. Its fixed 260.dp height
                    // scrolls on its own.
                    if (pickerExpanded) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(RadioPanelActive)
                                .height(260.dp)
                                .verticalScroll(rememberScrollState())
                                .testTag("music.radios.state.list"),
                        ) {
                            // An empty string is prepended as the all-states entry; choosing it
                            // clears the filter because filterRadioStations skips the uf check for
                            // an empty value. The current choice is highlighted by equality with
                            // uf.
                            listOf("") .plus(ufs).forEach { value ->
                                Text(
                                    if (value.isEmpty()) "Todos os estados" else value,
                                    color = if (uf == value) RadioChampagne else RadioIvory,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { uf = value; pickerExpanded = false }
                                        .padding(horizontal = 18.dp, vertical = 13.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(11.dp))
                    // Every keystroke updates localQuery, which re-runs the filter through the
                    // remember keys above.
                    RadioSearchField(localQuery) { localQuery = it }
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Both pills read the same flag, so exactly one of them is selected at any
                        // time.
                        RadioFilterPill("Todas", !localFavoritesOnly) { localFavoritesOnly = false }
                        Spacer(Modifier.width(8.dp))
                        RadioFilterPill("♥ Favoritas", localFavoritesOnly) { localFavoritesOnly = true }
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(15.dp))
                    Text(
                        "Transmissões ao vivo via stream HTTP. Algumas emissoras podem exibir bloqueio por origem.",
                        color = RadioMuted,
                        fontSize = 9.sp,
                    )
                    // isNullOrBlank lets the compiler treat notice as a non-null String for the
                    // Text below.
                    if (!notice.isNullOrBlank()) {
                        Spacer(Modifier.height(9.dp))
                        Text(notice, color = RadioChampagne, fontSize = 10.sp)
                    }
                    Spacer(Modifier.height(9.dp))
                    // Shows the filtered size against the full list, e.g. "3 de 40 emissoras", and
                    // updates with every filter change.
                    Text(
                        "${filtered.size} de ${stations.size} emissoras",
                        color = RadioMuted,
                        fontSize = 10.sp,
                        modifier = Modifier.testTag("music.radios.count"),
                    )
                }
            }

            // With no results, one full-width box replaces the cards. isLoading shows a spinner in
            // it instead of a message, so an empty list during loading is not reported as having
            // no matches.
            if (filtered.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(RadioPanelActive)
                            .testTag("music.radios.empty"),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isLoading) {
                            CircularProgressIndicator(color = RadioChampagne)
                        } else {
                            // The message depends only on the favourites toggle, so a favourites
                            // view whose query excludes every favourite still shows the
                            // no-favourites text.
                            Text(
                                if (localFavoritesOnly) "Ainda não há favoritas." else "Nenhuma correspondência.",
                                color = RadioIvory,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            } else {
                // Station ids are the item keys, so ids must be unique across the list; the grid
                // throws on duplicate keys.
                items(filtered, key = { it.id }) { station ->
                    RadioStationCard(
                        station = station,
                        isTuned = station.id == currentStationId,
                        isPlaying = isPlaying,
                        isFavorite = station.id in favorites,
                        onToggleFavorite = onToggleFavorite,
                        onTune = onTune,
                        onPause = onPause,
                    )
                }
            }
        }
    }
}

@Composable
private fun RadioSearchField(value: String, onValueChange: (String) -> Unit) {
    // Single-line field with a custom decoration: a search glyph, a placeholder shown while the
    // value is empty, and a clear control. Clearing calls onValueChange with an empty string, so
    // the value always comes from the caller's state.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(RadioPanel),
        textStyle = TextStyle(color = RadioIvory, fontSize = 13.sp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        cursorBrush = SolidColor(RadioChampagne),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Text(
                    "⌕",
                    color = RadioChampagne,
                    fontSize = 23.sp,
                    lineHeight = 22.sp,
                )
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder and inner() share one Box, so the cursor is drawn over the
                    // placeholder while the value is empty.
                    if (value.isEmpty()) {
                        Text(
                            "Buscar rádio, cidade ou estilo",
                            color = RadioMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    inner()
                }
                // isNotBlank hides the clear control for a spaces-only query, which the filter
                // also treats as empty after trimming.
                if (value.isNotBlank()) {
                    Text(
                        "×",
                        color = RadioIvory,
                        fontSize = 23.sp,
                        modifier = Modifier
                            .clickable { onValueChange("") }
                            .semantics {
                                // The glyph alone gives a screen reader nothing to announce, so
                                // the label and the button role are set explicitly.
                                contentDescription = "Limpar busca"
                                role = Role.Button
                            }
                            .padding(horizontal = 3.dp),
                    )
                }
            }
        },
    )
}

@Composable
private fun RadioFilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes only the background tint and the text colour and weight; the pill is 34.dp
    // tall and as wide as its text plus 12.dp on each side.
    Box(
        Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(if (selected) RadioWine.copy(alpha = 0.25f) else RadioPanel)
            .then(if (selected) Modifier.background(Color.Transparent) else Modifier)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) RadioIvory else RadioMuted,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

/**
 * Gives the icon name passed to MusicIcon, choosing the filled variant for a favourite.
 */
internal fun radioFavoriteIconName(isFavorite: Boolean): String =
    if (isFavorite) "heart-filled" else "heart"

/**
 * A tap pauses when this station is tuned and playing; otherwise it calls onTune, including when
 * the station is tuned but paused. Unavailable stations ignore taps on the card. isPlaying is
 * shared by every card, so it only counts here together with isTuned.
 */
@Composable
fun RadioStationCard(
    station: RadioStation,
    isTuned: Boolean,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: (String) -> Unit,
    onTune: (RadioStation) -> Unit,
    onPause: () -> Unit,
) {
    val cardShape = ArtShape
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = station.available) { if (isTuned && isPlaying) onPause() else onTune(station) }
            .semantics {
                role = Role.Button
                // The spoken label checks play state before availability, while the status text at
                // the bottom checks availability first.
                contentDescription = buildString {
                    append("Emissora ")
                    append(station.name)
                    if (isTuned && isPlaying) append(", tocando agora") else if (!station.available) append(", indisponível") else append(", ouvir")
                }
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Square artwork area whose children stack in order: the logo draws over the badge column,
        // and the favourite button and the playing label draw over both.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(cardShape)
                .background(Brush.linearGradient(listOf(Color(0xFF33212B), Color(0xFF272930), Color(0xFF18191E))))
                .border(1.dp, if (isTuned) RadioWine else RadioOutline, cardShape),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(49.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(RadioWine.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                // Prefers station.badge and falls back to the first two characters of the name,
                // then caps the text at three characters and uppercases it. Example: a blank badge
                // and the name "Jovem" give "JO".
                Text(
                    text = (station.badge.takeUnless { it.isBlank() }
                        ?: station.name.take(2)).take(3).uppercase(),
                    color = RadioChampagne,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(9.dp))
            Text("MIRALTO · RÁDIO", color = RadioMuted, fontSize = 8.sp, letterSpacing = 1.sp)
            }
            // The failure flag is keyed on id and URL, so a changed logo URL gets a fresh attempt.
            // A loaded logo fills the square minus 13.dp padding with Fit scaling and covers the
            // badge.
            if (!station.logoUrl.isNullOrBlank()) {
                // Hide the logo after a load failure so the badge stays visible.
                var logoFailed by remember(station.id, station.logoUrl) { mutableStateOf(false) }
                if (!logoFailed) {
                    AsyncImage(
                        model = station.logoUrl,
                        contentDescription = "Logo da ${station.name}",
                        contentScale = ContentScale.Fit,
                        onError = { logoFailed = true },
                        modifier = Modifier.fillMaxSize().padding(13.dp),
                    )
                }
            }
            // The favourite button has its own clickable, so a tap here toggles the favourite
            // without tuning, and it still works for unavailable stations.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(Color(0xD91A1920))
                    .clickable { onToggleFavorite(station.id) }
                    .semantics {
                        role = Role.Button
                        contentDescription = if (isFavorite) "Remover das favoritas" else "Adicionar às favoritas"
                    },
                contentAlignment = Alignment.Center,
            ) {
                MusicIcon(
                    name = radioFavoriteIconName(isFavorite),
                    modifier = Modifier.size(21.dp),
                    color = if (isFavorite) Color(0xFFDC6C7B) else RadioIvory,
                )
            }
            // The playing label needs both flags, so a station that is tuned but paused shows only
            // the wine border.
            if (isTuned && isPlaying) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(RadioWine)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text("TOCANDO", color = RadioIvory, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(
            station.name,
            color = RadioIvory,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 3.dp),
        )
        // radioLocality can return an empty string, which leaves a blank line here instead of
        // removing the row.
        Text(
            radioLocality(station),
            color = RadioMuted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The genre line is left out entirely for a blank genre, unlike the locality line.
        if (station.genre.isNotBlank()) {
            Text(
                radioGenreDisplay(station.genre),
                color = RadioMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Status text checks availability before play state, and its colour depends on
        // availability alone.
        Text(
            when {
                !station.available -> "INDISPONÍVEL"
                isTuned && isPlaying -> "● AO VIVO · PAUSAR"
                else -> "● AO VIVO · OUVIR"
            },
            color = if (station.available) RadioChampagne else RadioMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
