/*
 * Renders the search and explore screens as lazy columns. The search view keeps the typed query
 * and chosen tab in saveable state, reads the view model's search state and result groups, keeps
 * only the non-empty groups for the current tab, and lists them under a field and tab row. The
 * explore view fetches music categories once per view model. While the shell holds a browse kind
 * it shows that browse page; otherwise it shows the explore links and chips.
 */
package com.dorberio.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection
import com.dorberio.music.data.MusicCategory
import com.dorberio.music.data.SearchGroups
import com.dorberio.music.data.SearchState

// ---- SEARCH --------------------------------------------------------------------------------

/**
 * The search view: field (vm.search waits 320 ms), tabs, and the groups of vm.results the tab shows.
 */
@Composable
fun SearchView(vm: MainViewModel, data: Bootstrap, onSelect: (CollectionItem) -> Unit) {
    val q = rememberSaveable { mutableStateOf("") }
    val tab = rememberSaveable { mutableStateOf("Todos") }
    val state = vm.searchState.collectAsState()
    val results = vm.results.collectAsState()
    // Reading the value once into a local lets the `is SearchState.Failed` check below smart-cast
    // it and reach its message.
    val current = state.value
    val ready = current is SearchState.Content
    // Example: on "Playlists e mixes" with no playlists and three mixes, only the mixes pair is
    // left.
    val groups = searchTabGroups(tab.value, results.value).filter { it.second.isNotEmpty() }
    LazyColumn(contentPadding = PaddingValues(20.dp)) {
        item { SearchField(q.value, { q.value = it }, vm, state) }
        item { SearchTabs(tab) }
        // A failure message is shown whatever the query is, above any results.
        if (current is SearchState.Failed) {
            item { Text(current.message, Modifier.padding(top = 20.dp), color = Red) }
        }
        // `ready` is true only for SearchState.Content. When the gate passes but the tab's groups
        // are all empty, one empty-state label stands in for the sections.
        if (musicSearchHasVisibleResults(q.value, ready)) {
            if (groups.isEmpty()) item { Text(musicSearchEmptyLabel(tab.value), Modifier.padding(top = 20.dp), color = Muted) }
            groups.forEach { (title, list) -> item { SearchSection(title, list, onSelect) } }
        }
    }
}

// The groups each tab shows, with their section titles, in display order.
private fun searchTabGroups(tab: String, g: SearchGroups): List<Pair<String, List<CollectionItem>>> {
    // Tab names reuse these titles, except the combined "Playlists e mixes" tab. Any other tab
    // string shows every group.
    val top = "Melhor resultado" to g.top
    val tracks = "Músicas" to g.tracks
    val artists = "Artistas" to g.artists
    val albums = "Álbuns e singles" to g.albums
    val playlists = "Playlists" to g.playlists
    val mixes = "Mixes" to g.mixes
    val videos = "Vídeos" to g.videos
    return when (tab) {
        "Músicas" -> listOf(tracks)
        "Artistas" -> listOf(artists)
        "Álbuns e singles" -> listOf(albums)
        "Playlists e mixes" -> listOf(playlists, mixes)
        "Vídeos" -> listOf(videos)
        else -> listOf(top, tracks, artists, albums, playlists, mixes, videos)
    }
}

// ---- EXPLORE -------------------------------------------------------------------------------

/**
 * The explore view: charts links and category chips; while the shell holds a browse kind, its
 * browse page (title, loading, error, sections) with a way back. [onBrowse] is the shell's
 * openBrowse(title, kind, params); [onBack] clears the shell's browse kind.
 */
@Composable
fun ExploreView(
    vm: MainViewModel,
    data: Bootstrap,
    onSelect: (CollectionItem) -> Unit,
    onBrowse: (String, String, String) -> Unit,
    browseTitle: String,
    browseKind: String,
    browseSections: List<HomeSection>,
    browseError: String?,
    browseLoading: Boolean,
    onBack: () -> Unit,
) {
    // Plain remember, so the list is lost on recreation and fetched again; a failed fetch is
    // swallowed and leaves the list empty.
    val categories = remember { mutableStateOf<List<MusicCategory>>(emptyList()) }
    LaunchedEffect(vm) {
        runCatching { vm.api.categories() }.onSuccess { categories.value = it }
    }
    // A non-empty browse kind switches to the browse page, and system back calls onBack only while
    // this branch is composed.
    if (browseKind.isNotEmpty()) {
        BackHandler(onBack = onBack)
        // Rebuilt only when the sections or onSelect change, so recompositions for loading or
        // error changes reuse it.
        val content = remember(browseSections, onSelect) { BrowsePageItemContent(browseSections, onSelect) }
        LazyColumn(contentPadding = PaddingValues(20.dp)) {
            item {
                TextButton(onBack) { Text("‹ Explorar", color = Accent) }
                // Only the kind "charts" gets the charts heading; every other kind gets the
                // explore one.
                SiteHeading(if (browseKind == "charts") "CHARTS" else "EXPLORE DORBERIO", browseTitle)
            }
            // Loading and error lines can both show; the empty message needs neither.
            if (browseLoading) item { ExploreItemText("Carregando…") }
            if (browseError != null) item { ExploreItemText(browseError) }
            if (!browseLoading && browseError == null && browseSections.isEmpty()) item { ExploreItemText("Nada por aqui ainda.") }
            // One lazy item per section; each index is drawn by the remembered content object.
            items(browseSections.size, contentType = BrowsePageContentTypeItems(BrowsePageContentTypeDefault, browseSections)) { index ->
                content.invoke(this, index)
            }
        }
        // Stops here so the plain explore list is not composed under the browse page.
        return
    }
    LazyColumn(contentPadding = PaddingValues(20.dp)) {
        item { ExploreContent(onBrowse, categories.value) }
    }
}
