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
        primary = Color(0xFFB8324D),
        onPrimary = Color.White,
        secondary = Color(0xFFF3DDAE),
        background = Color(0xFF101114),
        onBackground = Color(0xFFFFF6E6),
        surface = Color(0xFF202127),
        onSurface = Color(0xFFFFF6E6),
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
                    error = notice,
                    favorites = favorites,
                    activeStationId = activeStationId,
                    isPlaying = isRadioPlaying,
                    onTune = ::tune,
                    onPlayPause = ::pauseRadio,
                    onFavorite = ::toggleFavorite,
                    onHome = { openNative("home") },
                    onOpen = ::openNative,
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
                    LocalPlaybackCommand.Replace(listOf(item), 0, 0L, true, false, 0),
                    permit = permit,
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
            LocalPlaybackBridge.submit(LocalPlaybackCommand.Pause, permit = permit)
        ) {
            isRadioPlaying = false
            notice = "Rádio pausada."
        }
    }

    private fun resumeRadio() {
        val permit = radioPermit
            ?: LocalPlaybackBridge.currentPermit()?.takeIf { it.owner == "local-radio" }
        if (permit != null && activeStationId != null &&
            LocalPlaybackBridge.submit(LocalPlaybackCommand.Play, permit = permit)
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
