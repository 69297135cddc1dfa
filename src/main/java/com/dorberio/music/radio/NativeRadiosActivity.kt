/*
 * Runs a radio screen that loads a station catalog, draws it with Compose, and plays the chosen
 * station through the app's shared playback service. At creation it asks asynchronously for a
 * MediaController. A Player.Listener on that controller feeds syncFromPlayer, which keeps the
 * Compose state fields in step with what the player is really doing. Tuning first claims radio
 * ownership, then gets a permit from LocalPlaybackBridge, and only then submits a Replace command
 * with that permit. Pause sends its command with the same permit. Favorites live in private
 * SharedPreferences, and leaving the screen hands off to MainActivity and finishes.
 */
package com.dorberio.music.radio

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.dorberio.music.MainActivity
import com.dorberio.music.data.DorberioApi
import com.dorberio.music.playback.LocalPlaybackBridge
import com.dorberio.music.playback.LocalPlaybackCommand
import com.dorberio.music.playback.PlaybackPermit
import com.dorberio.music.playback.DorberioPlaybackService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NativeRadiosActivity : ComponentActivity() {
    private val radioApi by lazy { DorberioApi(applicationContext) }
    /**
     * Kept so onDestroy can release the controller through its future, even if the connection
     * never finished.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var controllerListener: Player.Listener? = null
    /**
     * Holds only the newest tune attempt, so starting a new one or leaving the screen can cancel
     * the one before it.
     */
    private var tuneJob: Job? = null
    /**
     * Permit from the last Replace that was accepted. It is cleared when another source's media
     * item takes over the player.
     */
    private var radioPermit: PlaybackPermit? = null

    private val palette: ColorScheme = darkColorScheme(
        primary = MusicWine,
        onPrimary = Color.White,
        secondary = MusicChampagne,
        background = MusicInk,
        onBackground = MusicIvory,
        surface = MusicPanel,
        onSurface = MusicIvory,
    )

    /**
     * These fields are Compose state, so writing them recomposes NativeRadioPage. Every write here
     * happens on the main thread, either in lifecycleScope or in controller callbacks posted to
     * the main looper.
     */
    var stations by mutableStateOf<List<RadioStation>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    var notice by mutableStateOf<String?>(null)
    var activeStationId by mutableStateOf<String?>(null)
        private set
    var isRadioPlaying by mutableStateOf(false)
    var favorites by mutableStateOf<Set<String>>(emptySet())
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = android.graphics.Color.rgb(16, 17, 20)
        window.navigationBarColor = android.graphics.Color.rgb(16, 17, 20)
        // The stored set is copied with toSet, so later toggles build new sets instead of changing
        // the one returned by preferences.
        favorites = getSharedPreferences("dorberio-native-radios", MODE_PRIVATE)
            .getStringSet("favorites", emptySet())
            .orEmpty()
            .toSet()

        setContent {
            MaterialTheme(colorScheme = palette) {
                NativeRadioPage(
                    stations = stations,
                    loading = loading,
                    notice = notice.orEmpty(),
                    favorites = favorites,
                    activeId = activeStationId.orEmpty(),
                    playing = isRadioPlaying,
                    onTune = ::tune,
                    onPause = ::pauseRadio,
                    onFavorite = ::toggleFavorite,
                    onLeave = { openNative("home") },
                    onNavigate = ::openNative,
                )
            }
        }

        attachNativeController()
        lifecycleScope.launch {
            // An empty catalog counts as success: loading ends and an explanatory notice is shown
            // instead of an empty list.
            runCatching { DorberioRadioCatalog.load() }
                .onSuccess {
                    stations = it
                    loading = false
                    if (it.isEmpty()) notice = "Nenhuma rádio disponível no momento."
                }
                .onFailure {
                    loading = false
                    notice = "Não conseguimos carregar as rádios. Verifique a conexão."
                }
        }
    }

    private fun attachNativeController() {
        val future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, DorberioPlaybackService::class.java)),
        ).buildAsync()
        controllerFuture = future
        // The executor posts the callback to the main looper, so the controller fields and Compose
        // state are only touched on the UI thread.
        future.addListener({
            runCatching { future.get() }
                .onSuccess { resolved ->
                    controller = resolved
                    controllerListener = object : Player.Listener {
                        override fun onEvents(player: Player, events: Player.Events) {
                            syncFromPlayer(player)
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.w(TAG, "player_error_code=${error.errorCode}")
                            // Errors change state only while a station is marked active. A failure
                            // from another source leaves the radio notice alone.
                            if (activeStationId != null) {
                                isRadioPlaying = false
                                notice = "Sinal indisponível. Experimente outra rádio."
                            }
                        }
                    }
                    resolved.addListener(controllerListener!!)
                    // Syncs once right away, because the player may already be playing a radio
                    // item before any event arrives.
                    syncFromPlayer(resolved)
                }
                .onFailure { notice = "O player do Music não está disponível." }
        }, { command -> Handler(Looper.getMainLooper()).post(command) })
    }

    fun syncFromPlayer(player: Player) {
        // For example, the media ID "dorberio-radio:abc" makes "abc" the active station. A
        // non-radio ID gives up radio ownership. No media item at all keeps the station and permit
        // but marks it not playing.
        val id = player.currentMediaItem?.mediaId.orEmpty()
        if (id.startsWith("dorberio-radio:")) {
            activeStationId = id.removePrefix("dorberio-radio:")
            isRadioPlaying = player.isPlaying
            Log.i(TAG, "radio_state=${player.playbackState} is_playing=${player.isPlaying}")
            if (player.isPlaying) notice = null
        } else if (id.isNotEmpty()) {
            // Another source took over the player, so the radio no longer owns it.
            activeStationId = null
            isRadioPlaying = false
            radioPermit = null
        } else {
            isRadioPlaying = false
        }
    }

    fun tune(station: RadioStation) {
        Log.i(TAG, "tune_requested=${station.id}")
        // Stations without a stream URL are ignored with no notice. Then come the stream check and
        // whether the controller has connected yet.
        val streamUrl = station.streamUrl ?: return
        if (!trustedRadioStream(streamUrl)) {
            notice = "Este sinal não é compatível."
            return
        }
        if (controller == null) {
            notice = "Conectando ao player do Music. Tente novamente."
            return
        }

        tuneJob?.cancel()
        // The bridge intent is taken before the coroutine starts, so the later permit claim refers
        // to the player state at the moment of the tap.
        val intent = LocalPlaybackBridge.beginIntent()
        tuneJob = lifecycleScope.launch {
            notice = "Sintonizando ${station.name}…"
            try {
                check(RadioOwnershipClaim.acquire(radioApi)) { "Conta não confirmou a reprodução" }
                // A tune cancelled while ownership was being acquired stops here, before it can
                // claim the player.
                if (!isActive) return@launch
                // A null permit is turned into an exception, so it ends up in the same failure
                // notice as a refused ownership claim.
                val permit = LocalPlaybackBridge.claimAfterCas(intent, "local-radio", true)
                    ?: throw IllegalStateException("O player mudou durante a conexão")
                val item = MediaItem.Builder()
                    .setMediaId("dorberio-radio:${station.id}")
                    .setUri(streamUrl)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(station.name)
                            .setArtist("${station.city} · AO VIVO")
                            .setAlbumTitle("Nimbo Music · Rádios")
                            .setArtworkUri(station.logoUrl?.let(Uri::parse))
                            .build(),
                    )
                    .build()
                val accepted = LocalPlaybackBridge.submit(
                    LocalPlaybackCommand.Replace(listOf(item), 0, 0L, true, false, Player.REPEAT_MODE_OFF),
                    authority = permit,
                )
                Log.i(TAG, "native_replace_accepted=$accepted")
                // Acceptance only records the station. isRadioPlaying stays false until
                // syncFromPlayer sees the player actually playing, which also clears the notice.
                if (accepted) {
                    radioPermit = permit
                    activeStationId = station.id
                    isRadioPlaying = false
                } else {
                    notice = "A transmissão não começou. Tente novamente."
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Log.w(TAG, "radio_claim_failed", failure)
                notice = "Não conseguimos sintonizar agora. Tente novamente."
            }
        }
    }

    fun pauseRadio() {
        // Falls back to the bridge's current permit when it still belongs to the radio.
        val permit = radioPermit
            ?: LocalPlaybackBridge.currentPermit()?.takeIf { it.owner == "local-radio" }
        // The pause is reflected in the UI only if a permit exists, a station is active, and the
        // bridge accepts the command. Otherwise the state is left as it was.
        if (permit != null && activeStationId != null &&
            LocalPlaybackBridge.submit(LocalPlaybackCommand.Pause, authority = permit)
        ) {
            isRadioPlaying = false
            notice = "Rádio pausada."
        }
    }

    private fun resumeRadio() {
        val permit = radioPermit
            ?: LocalPlaybackBridge.currentPermit()?.takeIf { it.owner == "local-radio" }
        if (permit != null && activeStationId != null &&
            LocalPlaybackBridge.submit(LocalPlaybackCommand.Play, authority = permit)
        ) {
            notice = "Retomando rádio…"
        }
    }

    fun toggleFavorite(id: String) {
        // Set.add returns false for an ID that is already there, which then removes it. So
        // toggling "a" on {"a"} gives {}, and toggling "b" gives {"a","b"}.
        favorites = favorites.toMutableSet().also { if (!it.add(id)) it.remove(id) }
        getSharedPreferences("dorberio-native-radios", MODE_PRIVATE)
            .edit()
            .putStringSet("favorites", favorites)
            .apply()
    }

    fun openNative(route: String) {
        // Cancels any tune still in progress so it can't start playback after the user has left.
        tuneJob?.cancel()
        startActivity(
            Intent(this, MainActivity::class.java)
                .apply {
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                    // stacking a new one. The "home" route sends no data, and any other route
                    // travels as a deep query parameter.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    if (route != "home") data = Uri.parse("https://app.nimbo.example/?deep=$route")
                },
        )
        finish()
    }

    override fun onDestroy() {
        tuneJob?.cancel()
        // The listener is removed before the controller reference is dropped, so player events
        // stop reaching this finished activity. releaseFuture then releases the controller whether
        // or not it ever connected.
        controllerListener?.let { controller?.removeListener(it) }
        controllerListener = null
        controller = null
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        super.onDestroy()
    }

    private companion object {
        const val TAG = "DorberioNativeRadio"
    }
}

private val MusicInk = Color(0xFF101114)
private val MusicPanel = Color(0xFF202127)
private val MusicWine = Color(0xFFB8324D)
private val MusicChampagne = Color(0xFFF3DDAE)
private val MusicIvory = Color(0xFFFFF6E6)
private val MusicMuted = Color(0xFFAAA6AC)

// label, route, icon glyph
private val musicDestinations = listOf(
    Triple("Início", "home", "home"),
    Triple("Procurar", "search", "search"),
    Triple("Explorar", "explore", "explore"),
    Triple("Biblioteca", "library", "library"),
    Triple("Rádios", "radios", "radios"),
)

/**
 * Radio screen: header, optional notice, then a loading, empty or station-list state. The mini
 * player appears only for an active station found in stations, and navigation appears as a bottom
 * bar or side rail depending on width.
 */
@Composable
internal fun NativeRadioPage(
    stations: List<RadioStation>,
    loading: Boolean,
    notice: String,
    favorites: Set<String>,
    activeId: String,
    playing: Boolean,
    onTune: (RadioStation) -> Unit,
    onPause: () -> Unit,
    onFavorite: (String) -> Unit,
    onLeave: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Null when activeId matches no station in the current list, for example an empty id or a list
    // reloaded without that station. The mini player is then hidden even if playing is true.
    val activeStation = stations.firstOrNull { it.id == activeId }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(MusicInk)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Wide windows get the side rail and no bottom bar. A 411dp-wide portrait phone gets the
        // bottom bar; a 700dp-wide window gets the rail.
        val landscapeTablet = maxWidth >= 650.dp
        // Since 340 < 480, tiny always implies short. A 400dp-tall window is short but not tiny,
        // so it compacts the lists and mini player but keeps the larger bottom bar.
        val short = maxHeight < 480.dp
        val tiny = maxHeight < 340.dp

        // Zero insets because the enclosing box already pads for safeDrawing, so letting Scaffold
        // add the system insets again would double the top and bottom space.
        Scaffold(
            containerColor = MusicInk,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            topBar = {
                MusicRadioTopBar(
                    wide = landscapeTablet,
                    compact = short,
                    onBack = onLeave,
                )
            },
            bottomBar = {
                Column(Modifier.background(Color(0xFF0C1018))) {
                    if (activeStation != null) {
                        MusicRadioMiniPlayer(
                            station = activeStation,
                            playing = playing,
                            compact = short,
                            onPause = onPause,
                            onPlay = { onTune(activeStation) },
                        )
                    }
                    // The bottom bar and the side rail are mutually exclusive, so exactly one
                    // navigation surface is shown.
                    if (!landscapeTablet) {
                        MusicRadioBottomBar(
                            compact = tiny,
                            onNavigate = onNavigate,
                        )
                    }
                }
            },
        ) { innerPadding ->
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                if (landscapeTablet) MusicRadioSideRail(onNavigate = onNavigate)
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = if (short) 8.dp else 16.dp),
                    verticalArrangement = Arrangement.spacedBy(if (short) 10.dp else 14.dp),
                ) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(if (short) 8.dp else 14.dp)) {
                            Text(
                                "RÁDIOS",
                                modifier = Modifier.semantics { heading() },
                                color = MusicWine,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 0.6.sp,
                            )
                            Text(
                                "Ao vivo com a identidade ORVANTE.",
                                color = MusicIvory,
                                fontSize = if (short) 25.sp else 30.sp,
                                lineHeight = if (short) 28.sp else 33.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = if (short) 3 else 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The notice is independent of loading and emptiness and can appear above any
                    // of the three states.
                    if (notice.isNotBlank()) {
                        item {
                            Text(notice, color = MusicMuted, fontSize = 11.sp, lineHeight = 16.sp)
                        }
                    }
                    // Loading takes precedence, so stations passed in while loading is true are
                    // not listed. The empty message appears only once loading ends with no
                    // stations.
                    if (loading) {
                        item { Text("Buscando rádios ao vivo…", color = MusicMuted, fontSize = 12.sp) }
                    } else if (stations.isEmpty()) {
                        item { Text("Nenhuma rádio está disponível neste momento.", color = MusicMuted, fontSize = 12.sp) }
                    } else {
                        // Station ids are the item keys and must be unique within the list, since
                        // LazyColumn rejects duplicate keys. Stable keys also keep each row's
                        // state with its station when the list reorders.
                        items(stations, key = { station -> station.id }) { station ->
                            val stationPlaying = playing && station.id == activeId
                            val favorite = station.id in favorites
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        station.name,
                                        color = MusicIvory,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        station.city,
                                        color = MusicMuted,
                                        fontSize = 10.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                Text(
                                    if (stationPlaying) "AO VIVO" else "OUVIR",
                                    modifier = Modifier
                                        .clickable { if (stationPlaying) onPause() else onTune(station) }
                                        .semantics {
                                            // A bare Text has no button role, so the role is set
                                            // here so accessibility services announce it as one.
                                            // The description names the station because every row
                                            // shows the same label.
                                            role = Role.Button
                                            contentDescription =
                                                if (stationPlaying) "Pausar ${station.name}" else "Sintonizar ${station.name}"
                                        }
                                        .padding(horizontal = 10.dp, vertical = 13.dp),
                                    color = MusicChampagne,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    maxLines = 1,
                                )
                                Text(
                                    if (favorite) "♥" else "♡",
                                    modifier = Modifier
                                        .clickable { onFavorite(station.id) }
                                        .semantics {
                                            role = Role.Button
                                            contentDescription =
                                                if (favorite) "Remover ${station.name} dos favoritos" else "Favoritar ${station.name}"
                                        }
                                        .padding(8.dp),
                                    color = if (favorite) MusicChampagne else MusicIvory,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Top bar with back button, brand image or text fallback, and a live indicator. Height shrinks to
 * 44dp when compact.
 */
@Composable
private fun MusicRadioTopBar(wide: Boolean, compact: Boolean, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (compact) 44.dp else 54.dp)
            .background(MusicPanel)
            .padding(horizontal = if (wide) 20.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clickable(onClick = onBack)
                .semantics { role = Role.Button; contentDescription = "Voltar ao Music" },
            contentAlignment = Alignment.Center,
        ) {
            Text("‹", color = MusicIvory, fontSize = 29.sp, lineHeight = 26.sp)
        }
        val context = LocalContext.current
        // Brand image from the assets; falls back to a text lockup when it can't be read.
        val brand = remember(context) {
            runCatching {
                // use closes the asset stream whether decoding succeeds or throws.
                context.assets.open("music_radio_brand_lockup.png").use { stream ->
                    BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
            }.getOrNull()
        }
        if (brand != null) {
            Image(
                bitmap = brand,
                contentDescription = "ORVANTE Music, marca da família",
                modifier = Modifier
                    .width(if (wide) 165.dp else 135.dp)
                    .height(if (compact) 30.dp else 40.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(
                "ORVANTE  MUSIC",
                color = MusicIvory,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }
        // The spacer takes all free width, pushing the live indicator to the far end of the bar.
        Spacer(Modifier.weight(1f))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 50 percent corner radius on a 6dp square makes a circular dot.
            Box(Modifier.size(6.dp).background(MusicWine, RoundedCornerShape(50)))
            // This label is static and shows whether or not anything is playing.
            Text("AO VIVO", color = MusicChampagne, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
    }
}

/**
 * Now-playing strip for the active station. The round button toggles between onPause and onPlay
 * based on playing.
 */
@Composable
private fun MusicRadioMiniPlayer(
    station: RadioStation,
    playing: Boolean,
    compact: Boolean,
    onPause: () -> Unit,
    onPlay: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (compact) 52.dp else 55.dp)
            .background(Color(0xFF242127))
            .padding(horizontal = if (compact) 10.dp else 16.dp)
            .padding(vertical = if (compact) 4.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.width(3.dp).height(28.dp).background(MusicWine, RoundedCornerShape(3.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                station.name,
                color = MusicIvory,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Reads, for example, "PAUSADA · <city>" when paused. Ellipsis keeps it on one line
            // under the name.
            Text(
                "${if (playing) "AO VIVO" else "PAUSADA"} · ${station.city}",
                color = MusicMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            Modifier
                .size(if (compact) 34.dp else 38.dp)
                .background(MusicIvory, RoundedCornerShape(50))
                .clickable { if (playing) onPause() else onPlay() }
                .semantics {
                    role = Role.Button
                    contentDescription = if (playing) "Pausar rádio" else "Reproduzir rádio"
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(if (playing) "Ⅱ" else "▶", color = MusicInk, fontSize = if (playing) 17.sp else 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Bottom navigation with equal-width entries. Icons and labels shrink on tiny heights.
 */
@Composable
private fun MusicRadioBottomBar(compact: Boolean, onNavigate: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (compact) 46.dp else 55.dp)
            .background(Color(0xFF1C1C23))
            .padding(bottom = if (compact) 2.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Each glyph must match a branch in MusicRadioNavIcon, or its icon draws nothing. List
        // order sets left-to-right order here and top-to-bottom order in the side rail.
        musicDestinations.forEach { (label, route, glyph) ->
            val current = route == "radios"
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(enabled = !current) { onNavigate(route) }
                    .semantics { role = Role.Button; contentDescription = label },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MusicRadioNavIcon(
                    destination = glyph,
                    current = current,
                    modifier = Modifier.size(if (compact) 17.dp else 19.dp),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = label,
                    color = if (current) MusicIvory else MusicMuted,
                    fontSize = if (compact) 9.sp else 9.5.sp,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Fixed 184dp navigation column for wide windows, listing the same destinations as the bottom bar.
 */
@Composable
private fun MusicRadioSideRail(onNavigate: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxHeight()
            .width(184.dp)
            .background(Color(0xFF1A1B20))
            .padding(horizontal = 10.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text("SEÇÕES", color = MusicMuted, fontSize = 10.sp, letterSpacing = 1.5.sp, modifier = Modifier.padding(start = 13.dp, bottom = 11.dp))
        musicDestinations.forEach { (label, route, glyph) ->
            val current = route == "radios"
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(if (current) Color(0xFF42232E) else Color.Transparent, RoundedCornerShape(12.dp))
                    .clickable(enabled = !current) { onNavigate(route) }
                    .padding(horizontal = 11.dp)
                    .semantics { role = Role.Button; contentDescription = label },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MusicRadioNavIcon(glyph, current, Modifier.size(19.dp))
                Text(
                    label,
                    color = if (current) MusicIvory else MusicMuted,
                    fontSize = 13.sp,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Draws one navigation icon by destination. The current entry uses the champagne color, the others
 * muted.
 */
@Composable
private fun MusicRadioNavIcon(destination: String, current: Boolean, modifier: Modifier = Modifier) {
    // All coordinates are fractions of the canvas size, so the same drawing scales with the size
    // modifier. An unknown destination falls through the when and leaves the canvas blank.
    Canvas(modifier) {
        val color = if (current) MusicChampagne else MusicMuted
        // Stroke width is fixed in dp, not scaled with the icon. At 17dp and 19dp the line weight
        // stays 1.9dp.
        val stroke = Stroke(width = 1.9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        val w = size.width
        val h = size.height
        when (destination) {
            "home" -> {
                val path = Path().apply {
                    moveTo(w * 0.11f, h * 0.48f)
                    lineTo(w * 0.50f, h * 0.13f)
                    lineTo(w * 0.89f, h * 0.48f)
                    lineTo(w * 0.89f, h * 0.87f)
                    lineTo(w * 0.11f, h * 0.87f)
                    close()
                }
                drawPath(path, color, style = stroke)
                drawLine(color, Offset(w * 0.39f, h * 0.87f), Offset(w * 0.39f, h * 0.64f), stroke.width)
                drawLine(color, Offset(w * 0.60f, h * 0.87f), Offset(w * 0.60f, h * 0.64f), stroke.width)
            }
            "search" -> {
                // Circle radii and corner radii use only the width, which assumes a square canvas.
                // Every caller passes a square size. At 19dp this radius is 5.7dp and the centre
                // sits at 7.79dp on both axes.
                drawCircle(color, radius = w * 0.30f, center = Offset(w * 0.41f, h * 0.41f), style = stroke)
                drawLine(color, Offset(w * 0.65f, h * 0.65f), Offset(w * 0.91f, h * 0.91f), stroke.width)
            }
            "explore" -> {
                drawCircle(color, radius = w * 0.39f, center = Offset(w * 0.50f, h * 0.50f), style = stroke)
                val diamond = Path().apply {
                    moveTo(w * 0.69f, h * 0.25f)
                    lineTo(w * 0.54f, h * 0.60f)
                    lineTo(w * 0.33f, h * 0.74f)
                    lineTo(w * 0.46f, h * 0.40f)
                    close()
                }
                drawPath(diamond, color, style = stroke)
            }
            "library" -> {
                drawLine(color, Offset(w * 0.13f, h * 0.13f), Offset(w * 0.13f, h * 0.89f), stroke.width)
                drawLine(color, Offset(w * 0.32f, h * 0.20f), Offset(w * 0.32f, h * 0.88f), stroke.width)
                drawLine(color, Offset(w * 0.63f, h * 0.17f), Offset(w * 0.74f, h * 0.87f), stroke.width)
                drawLine(color, Offset(w * 0.05f, h * 0.89f), Offset(w * 0.91f, h * 0.89f), stroke.width)
            }
            "radios" -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(w * 0.11f, h * 0.34f),
                    size = Size(w * 0.78f, h * 0.56f),
                    cornerRadius = CornerRadius(w * 0.10f, w * 0.10f),
                    style = stroke,
                )
                drawLine(color, Offset(w * 0.25f, h * 0.34f), Offset(w * 0.68f, h * 0.11f), stroke.width)
                drawCircle(color, radius = w * 0.15f, center = Offset(w * 0.36f, h * 0.63f), style = stroke)
                drawLine(color, Offset(w * 0.63f, h * 0.58f), Offset(w * 0.77f, h * 0.58f), stroke.width)
            }
        }
    }
}
