/*
 * Draws the library as one LazyColumn whose items depend on the current LibraryView page, with a
 * header on every page and the overview linking to the other pages. Page, import-dialog flag,
 * playlist name and sort order live in state at the top of Library and are handed down to the
 * items that change them. The reset and import dialogs are drawn after the list whenever their
 * flags are true, and they close by clearing those same flags. The import dialog reloads accounts
 * and jobs through refreshImportPlaylists on every resume. A link import works in two steps: an
 * analysis fills a preview, and only then can the import be started.
 */
package com.dorberio.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.Track
import com.dorberio.music.radio.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The LIBRARY view: its pages (LibraryView) and the import dialog. Items open through onSelect;
 * a track plays through onTrack with the list it belongs to (by default as a "track" item with
 * that list as its context, the way the likes preview hands it to onSelect).
 */
@Composable
fun Library(
    vm: MainViewModel,
    data: Bootstrap,
    onSelect: (CollectionItem) -> Unit,
    radioStations: List<RadioStation>,
    radioFavorites: Set<String>,
    currentRadioId: String?,
    radioPlaying: Boolean,
    onToggleRadioFavorite: (String) -> Unit,
    onTuneRadio: (RadioStation) -> Unit,
    onPauseRadio: () -> Unit,
    onTrack: (Track, List<Track>) -> Unit = { track, tracks -> onSelect(libraryTrackItem(track, tracks)) },
) {
    // Saved across recreation, so the open page is restored; both the BackHandler and the header's
    // back link reset it to OVERVIEW.
    val page = rememberSaveable { mutableStateOf(LibraryView.OVERVIEW) }
    // Saveable, so an open import dialog comes back after recreation; reset below uses plain
    // remember, so an open reset dialog does not.
    val importOpen = rememberSaveable { mutableStateOf(false) }
    val reset = remember { mutableStateOf(false) }
    // Kept across recreation and handed to LibraryPlaylistControls as a mutable state.
    val playlistName = rememberSaveable { mutableStateOf("") }
    // When false, both playlist lists keep the order they have in data; when true, both are sorted
    // by the same title comparator.
    var alphabetic by rememberSaveable { mutableStateOf(false) }
    // Back from a page returns to the overview before the shell handles it.
    BackHandler(enabled = page.value != LibraryView.OVERVIEW) { page.value = LibraryView.OVERVIEW }

    // Supplies maxWidth to musicGridColumns; only the RADIOS page uses the resulting column count.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val columns = musicGridColumns(maxWidth)
        // Each page starts at its top: a new list state per page.
        key(page.value) { LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The same constant key on every page; each page's own item keys ("empty", "cards" and
            // so on) need to stay unique within that page.
            item(key = "library-header") { LibraryHeader(page) }
            when (page.value) {
                LibraryView.OVERVIEW -> {
                    item(key = "saved") { LibrarySavedGroup(data, page, radioFavorites) }
                    item(key = "own") { LibraryOwnGroup(data, page) }
                    item(key = "imported") { LibraryImportedGroup(importOpen) }
                    // The reset state goes to the preferences item; once it is true,
                    // LibraryResetDialog is drawn below the list.
                    item(key = "preferences") { with(LibraryPreferencesItem(reset)) { invoke() } }
                    // Likes and followed artists appear only when they have entries, while the
                    // four groups above always show.
                    if (data.likes.isNotEmpty()) item(key = "likes") { LibraryLikesSection(data, page, onSelect) }
                    if (data.followedArtists.isNotEmpty()) item(key = "followed") { LibraryFollowedSection(data, onSelect) }
                }
                LibraryView.PLAYLISTS -> {
                    item(key = "controls") {
                        // Gets the current sort flag and a setter that writes back to alphabetic,
                        // so toggling it recomposes with the lists sorted.
                        with(LibraryPlaylistControls(vm, playlistName, alphabetic) { alphabetic = it }) { invoke() }
                    }
                    val comparator = libraryTitleComparator<CollectionItem>()
                    val own = if (alphabetic) data.playlists.sortedWith(comparator) else data.playlists
                    val saved = if (alphabetic) data.savedPlaylists.sortedWith(comparator) else data.savedPlaylists
                    // The message shows only when both lists are empty; a single empty list just
                    // adds zero rows.
                    if (own.isEmpty() && saved.isEmpty()) item(key = "empty") { LibraryEmpty("Nenhuma playlist ainda.") }
                    // The "own:" and "saved:" prefixes keep keys distinct when the same playlist
                    // id is in both lists, e.g. id p1 gives "own:p1" and "saved:p1".
                    items(
                        own.size,
                        key = LibraryItemKey({ "own:" + it.id }, own),
                        contentType = LibraryItemContentType(LibraryEmptyContentType(), own),
                    ) { i -> with(LibraryItemRow(own, onSelect)) { invoke(i) } }
                    // The SALVAS kicker is added only when there are saved playlists, so it never
                    // sits above an empty section.
                    if (saved.isNotEmpty()) item(key = "saved-kicker") { Kicker("SALVAS") }
                    items(
                        saved.size,
                        key = LibraryItemKey({ "saved:" + it.id }, saved),
                        contentType = LibraryItemContentType(LibraryEmptyContentType(), saved),
                    ) { i -> with(LibraryItemRow(saved, onSelect)) { invoke(i) } }
                }
                LibraryView.ALBUMS -> libraryCards(data.savedAlbums, "Nenhum álbum salvo.", onSelect)
                LibraryView.ARTISTS -> libraryCards(data.followedArtists, "Você ainda não segue artistas.", onSelect)
                // LIKES and HISTORY share libraryTracks, and onTrack receives the whole shown list
                // as the track's context.
                LibraryView.LIKES -> libraryTracks(data.likes, "Nenhuma faixa curtida.", vm, data, onTrack)
                LibraryView.HISTORY -> libraryTracks(data.history, "Nada ouvido ainda.", vm, data, onTrack)
                LibraryView.RADIOS -> {
                    // Favorites follow the order of radioStations, not of the set; a favorite id
                    // with no matching station is left out.
                    val favorites = radioStations.filter { it.id in radioFavorites }
                    if (favorites.isEmpty()) item(key = "empty") { LibraryEmpty("Ainda não há favoritas.") }
                    // Splits favorites into rows of the grid's width, e.g. 5 favorites in 2
                    // columns give rows of 2, 2 and 1, so the last row can be short.
                    val rows: List<Any> = favorites.chunked(columns)
                    // No key is given, so radio rows are identified by position.
                    items(rows.size, contentType = LibraryContentType(LibraryEmptyContentType(), rows)) { i ->
                        with(
                            LibraryRadioItemContent(
                                rows, columns, currentRadioId.orEmpty(), radioPlaying, radioFavorites,
                                onToggleRadioFavorite, onTuneRadio, onPauseRadio,
                            )
                        ) { invoke(i) }
                    }
                }
            }
        } }
    }

    // These sit outside the BoxWithConstraints and are driven only by their flags, so they overlay
    // whatever page is showing.
    if (reset.value) LibraryResetDialog(vm, reset)
    if (importOpen.value) ImportPlaylistDialog(vm, importOpen)
}

// A track as a "track" item whose context is the list it was picked from.
internal fun libraryTrackItem(track: Track, tracks: List<Track>): CollectionItem =
    CollectionItem(track.id, track.title, track.artist, track.artwork, "track", tracks, track.provider, track.artistId, track.albumId)

/**
 * Back link, kicker and page title; the title when has to produce text for every LibraryView
 * value.
 */
@Composable
private fun LibraryHeader(page: MutableState<LibraryView>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (page.value != LibraryView.OVERVIEW) {
            // Does the same thing as the BackHandler in Library: it returns to the overview.
            Text("‹ Biblioteca", Modifier.clickable { page.value = LibraryView.OVERVIEW }, color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Kicker("BIBLIOTECA")
        Text(
            when (page.value) {
                LibraryView.OVERVIEW -> "Sua coleção"
                LibraryView.PLAYLISTS -> "Playlists"
                LibraryView.ALBUMS -> "Álbuns"
                LibraryView.LIKES -> "Curtidas"
                LibraryView.ARTISTS -> "Artistas"
                LibraryView.HISTORY -> "Ouvidos"
                LibraryView.RADIOS -> "Rádios favoritas"
            },
            color = Text,
            fontSize = 30.sp,
            lineHeight = 34.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun LibraryEmpty(text: String) {
    Text(text, color = Muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 12.dp))
}

// Saved albums or followed artists as one row of cards.
private fun LazyListScope.libraryCards(list: List<CollectionItem>, empty: String, onSelect: (CollectionItem) -> Unit) {
    // An empty list gets only the message and returns early, so no empty horizontal row is added.
    if (list.isEmpty()) {
        item(key = "empty") { LibraryEmpty(empty) }
        return
    }
    val items: List<Any> = list
    // All cards form a single item of the outer column, and the inner LazyRow handles the
    // horizontal scrolling.
    item(key = "cards") {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards are keyed by type plus id, e.g. "album:42", so ids from different types cannot
            // collide.
            items(
                items.size,
                key = LibraryCardsKey({ (it as CollectionItem).let { card -> card.type + ":" + card.id } }, items),
                contentType = LibraryCardsContentType(LibraryCardsNullContentType, items),
            ) { i -> with(LibraryCardsItemContent(items, onSelect)) { invoke(i) } }
        }
    }
}

// Likes or history as numbered track rows; history may repeat a track, so the key holds the index.
private fun LazyListScope.libraryTracks(
    tracks: List<Track>,
    empty: String,
    vm: MainViewModel,
    data: Bootstrap,
    onTrack: (Track, List<Track>) -> Unit,
) {
    // This does not return, but with zero tracks the items call below adds nothing anyway.
    if (tracks.isEmpty()) item(key = "empty") { LibraryEmpty(empty) }
    val items: List<Any> = tracks
    // Captures the full list, so a tapped track is passed on together with the list it came from.
    val onItem: (Track) -> Unit = { track -> onTrack(track, tracks) }
    // Example key: index 3, provider p and id 9 give "3:p:9", so a track repeated in history still
    // gets a key of its own.
    items(
        items.size,
        key = LibraryIndexedKey({ i, t -> "$i:" + (t as Track).provider + ":" + t.id }, items),
        contentType = LibraryIndexedContentType(items),
    ) { i -> with(LibraryTrackItemContent(items, onItem, tracks, vm, data)) { invoke(i) } }
}

// Playlist row of the PLAYLISTS page: artwork, title and track count.
@Composable
internal fun PlaylistCollectionRow(item: CollectionItem, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch highlight inside ArtShape, and the row is at least
    // 64dp tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(ArtShape).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Panel2 sits behind the image, so it shows wherever there is no artwork to draw.
        AsyncImage(item.artwork, item.title, Modifier.size(52.dp).clip(ArtShape).background(Panel2))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = Text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val count = musicTrackCount(item.trackCount)
            // A blank subtitle shows just the count; otherwise it reads "subtitle · count".
            Text(if (item.subtitle.isBlank()) count else "${item.subtitle} · $count", color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Asks before resetting; "Limpar afinidades" confirms and posts the reset.
@Composable
private fun LibraryResetDialog(vm: MainViewModel, reset: MutableState<Boolean>) {
    // Set by LibraryResetButtons; its change restarts the LaunchedEffect below.
    val confirmed = remember { mutableStateOf(false) }
    // Keyed on confirmed: when it turns true, the reset runs and is awaited through join, then
    // both flags are cleared, which closes the dialog. Setting confirmed back to false restarts
    // the effect, and that run does nothing.
    LaunchedEffect(confirmed.value) {
        if (confirmed.value) {
            vm.mutate {
                resetRecommendations()
                vm.notify("Descobertas renovadas")
            }.join()
            confirmed.value = false
            reset.value = false
        }
    }
    // While a reset is confirmed and running, tapping outside is ignored and Cancel is disabled.
    // confirmButton is empty because the actions come from LibraryResetButtons inside the text
    // slot.
    AlertDialog(
        onDismissRequest = { if (!confirmed.value) reset.value = false },
        title = { Text("Renovar descobertas?") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { LibraryResetButtons(confirmed) } },
        confirmButton = {},
        dismissButton = { TextButton({ reset.value = false }, enabled = !confirmed.value) { Text("Cancelar") } },
    )
}

// ---- Import dialog ------------------------------------------------------------------------

internal fun setImportError(errorState: MutableState<String?>, message: String?) { errorState.value = message }
/**
 * These one-line helpers write or read a single state value, so callers outside a composable can
 * change the dialog's state.
 */
internal fun setImportBusy(busyState: MutableState<Boolean>, busy: Boolean) { busyState.value = busy }
internal fun setImportJob(jobState: MutableState<JSONObject?>, job: JSONObject) { jobState.value = job }
internal fun selectedProvider(selectedProviderState: MutableState<String?>): String? = selectedProviderState.value

// Reloads the connected accounts and the import jobs; a failure shows its message.
internal fun refreshImportPlaylists(
    scope: CoroutineScope,
    vm: MainViewModel,
    accountsState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    jobsState: MutableState<JSONObject?>,
) {
    // Both requests run one after the other in a single coroutine, so a failed accounts request
    // does not stop the jobs request. If both fail, the jobs message replaces the accounts one,
    // and a success does not clear an earlier error.
    scope.launch {
        runCatching { vm.api.integrations() }
            .onSuccess { accountsState.value = it }
            .onFailure { errorState.value = it.message }
        runCatching { vm.api.importJobs() }
            .onSuccess { jobsState.value = it }
            .onFailure { errorState.value = it.message }
    }
}

@Composable
private fun ImportPlaylistDialog(vm: MainViewModel, open: MutableState<Boolean>) {
    // Coroutines launched here belong to the dialog's composition and end when the dialog leaves
    // it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Everything except url uses plain remember, so reopening the dialog starts with no accounts,
    // jobs, preview or selection until the resume refresh fills them.
    val accounts = remember { mutableStateOf<JSONObject?>(null) }
    val jobs = remember { mutableStateOf<JSONObject?>(null) }
    val job = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<String?>(null) }
    val providerItems = remember { mutableStateOf<JSONArray?>(null) }
    val url = rememberSaveable { mutableStateOf("") }
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Back from the browser after "Conectar": the accounts and jobs are read again. Added while
    // resumed, the observer gets ON_RESUME at once, which loads the first data.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshImportPlaylists(scope, vm, accounts, error, jobs)
        }
        lifecycle.addObserver(observer)
        ImportPlaylistObserverDisposable(lifecycle, observer)
    }

    // usePlatformDefaultWidth = false lets the column use the full width, minus its 14dp outer
    // padding.
    Dialog(onDismissRequest = { open.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The order matters: outer padding, then clip and background form the panel, and the inner
        // padding comes after verticalScroll, so it scrolls along with the content.
        Column(
            Modifier.fillMaxWidth().padding(14.dp).clip(SiteShape).background(Panel)
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Kicker("IMPORTAR")
                    Text("Traga sua playlist", color = Text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                }
                TextButton({ open.value = false }) { Text("Fechar", color = Accent) }
            }
            // Both Analisar and Importar clear the error before their request starts.
            error.value?.let { Text(it, color = Red, fontSize = 13.sp) }

            // By link: analyse first, then start the import of what the preview shows.
            Text("Por link", color = Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Editing the link drops the preview, which hides Importar until the new link has been
            // analysed.
            SiteInput(url.value, { url.value = it; preview.value = null }, "Link HTTPS da playlist")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // busy is set before launching, which disables both buttons while a request is
                // running; Analisar also needs a non-blank link.
                SiteAction(
                    text = "Analisar",
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { importPlaylistAnalyze(vm, url, preview, error, busy) }
                    },
                    enabled = !busy.value && url.value.isNotBlank(),
                )
                // Importar only appears once an analysis has produced a preview.
                if (preview.value != null) {
                    SiteAction(
                        text = "Importar",
                        onClick = {
                            busy.value = true
                            error.value = null
                            scope.launch { importPlaylistStart(scope, vm, url, job, accounts, error, jobs, busy) }
                        },
                        primary = true,
                        enabled = !busy.value,
                    )
                }
            }
            preview.value?.let { found ->
                val count = found.optInt("track_count", found.optJSONArray("tracks")?.length() ?: 0)
                // Falls back to name when title is missing.
                Text(found.optString("title", found.optString("name")), color = Text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("$count faixas", color = Muted, fontSize = 12.sp)
            }
            // Once an import has started, its job is shown here under the preview.
            job.value?.let { started -> with(ImportPlaylistBody(started)) { invoke() } }

            // Accounts: connect, pick one of the provider's playlists, or import them all.
            Text("Contas", color = Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Recreated on each recomposition; it shares the dialog's states, so picking a
            // provider there makes the picker body below appear.
            val boxContent = ImportPlaylistBoxContent(accounts, scope, vm, context, busy, error, selected, providerItems, jobs)
            BoxWithConstraints(Modifier.fillMaxWidth()) { boxContent.invoke(this) }
            // The provider's playlist picker is drawn only after an account's provider has been
            // selected.
            if (selected.value != null) {
                ImportPlaylistDialogBody(providerItems, scope, vm, busy, error, selected, job, accounts, jobs)
            }

            // The import jobs with their status and progress.
            val list = jobs.value?.let { it.optJSONArray("items") ?: it.optJSONArray("jobs") }
            // Jobs are read from "items" or else "jobs"; an empty or missing array hides the whole
            // section, heading included.
            if (list != null && list.length() > 0) {
                Text("Importações", color = Text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                ImportPlaylistJobList(list)
            }
        }
    }
}
