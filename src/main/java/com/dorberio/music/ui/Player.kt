/*
 * Builds the player UI: a mini bar, a full-screen expanded player, a queue dialog, and playlist
 * and Connect device dialogs. Each entry composable calls activePlayer. It yields a PlayerState
 * plus PlaybackActions, taken from the local MediaController or from the remote Connect session in
 * MainViewModel, depending on whether Connect is active. Local state comes from readPlayerState,
 * kept fresh by a Player.Listener and a half-second position poll. Local actions call the
 * controller directly, while remote actions launch view model commands and report failures through
 * notify. The pieces below render only from that state-and-actions pair, so the same controls
 * drive either player.
 */
package com.dorberio.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import coil3.compose.AsyncImage
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.ConnectSession
import com.dorberio.music.data.ConnectSnapshot
import com.dorberio.music.data.Track
import com.dorberio.music.playback.toTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Player state and actions ---------------------------------------------------------------

// A queue item as a Track (the service's toTrack); an item that is no track (a radio) keeps its
// title, artist and artwork so the queue positions still line up.
internal fun playerTrackOf(item: MediaItem): Track = item.toTrack() ?: Track(
    id = item.mediaId,
    title = item.mediaMetadata.title?.toString().orEmpty(),
    artist = item.mediaMetadata.artist?.toString().orEmpty(),
    artwork = item.mediaMetadata.artworkUri?.toString().orEmpty(),
    provider = "",
)

// Playing means asked to play and neither stopped nor at the end.
private fun playerPlaying(player: Player): Boolean =
    player.playWhenReady && player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE

// Snapshot of the controller; an empty timeline gives index -1.
internal fun readPlayerState(player: Player): PlayerState {
    // Read once so the index and the queue are built from the same item count.
    val count = player.mediaItemCount
    // Position is clamped to 0 or more, and an unknown or non-positive duration becomes 0, so the
    // slider and the m:ss text never get negative values.
    return PlayerState(
        index = if (count == 0) -1 else player.currentMediaItemIndex,
        playing = playerPlaying(player),
        position = player.currentPosition.coerceAtLeast(0L),
        duration = player.duration.takeIf { it > 0 } ?: 0L,
        queue = (0 until count).map { playerTrackOf(player.getMediaItemAt(it)) },
        shuffle = player.shuffleModeEnabled,
        repeatMode = player.repeatMode,
    )
}

// The controller's state, refreshed on every player event and twice a second while playing.
@Composable
internal fun rememberPlayerState(controller: MediaController?): PlayerState {
    // Keyed on the controller: a new controller starts from a fresh read of it, and no controller
    // gives the default PlayerState.
    var state by remember(controller) { mutableStateOf(controller?.let(::readPlayerState) ?: PlayerState()) }
    // The listener is added when the controller arrives and removed when it changes or the
    // composable leaves, so an old controller stops writing into this state.
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            // onEvents runs once for a batch of changes, so one full re-read covers track, play
            // state, queue and mode changes together.
            override fun onEvents(player: Player, events: Player.Events) {
                state = readPlayerState(player)
            }
        }
        controller?.addListener(listener)
        onDispose { controller?.removeListener(listener) }
    }
    // Keyed on state.playing: the loop starts when playback starts and is cancelled when it stops,
    // because each change of a key restarts the effect.
    LaunchedEffect(controller, state.playing) {
        while (controller != null && state.playing) {
            delay(500)
            // Only position and duration are refreshed here; queue, index and modes change through
            // player events, which re-read everything.
            state = state.copy(position = controller.currentPosition.coerceAtLeast(0L), duration = controller.duration.takeIf { it > 0 } ?: 0L)
        }
    }
    return state
}

// Local playback: every action goes to the session through the controller.
internal fun controllerActions(controller: MediaController?): PlaybackActions = PlaybackActions(
    toggle = {
        controller?.let { player ->
            if (playerPlaying(player)) {
                player.pause()
            } else {
                // An ended player can still have playWhenReady set but counts as not playing, so
                // play alone would not restart it; seeking to the current item's default position
                // first makes the tap replay it.
                if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
                player.play()
            }
        }
    },
    next = { controller?.seekToNext() },
    previous = { controller?.seekToPrevious() },
    seek = { positionMs -> controller?.seekTo(positionMs) },
    shuffle = { controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled } },
    // Off, then all, then one.
    repeat = {
        controller?.let {
            // REPEAT_MODE_ONE and any other value go back to off.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    },
    select = { index ->
        controller?.let {
            // Jumps to the start of the chosen queue position and plays even if the player was
            // paused.
            it.seekToDefaultPosition(index)
            it.play()
        }
    },
    clearQueue = controller?.let { player -> { player.clearMediaItems() } },
)

// The remote session as player state: its queue, index, position and modes.
internal fun connectPlayerState(session: ConnectSession): PlayerState = PlayerState(
    index = session.queueIndex,
    playing = session.playing,
    position = session.positionMs,
    duration = session.durationMs,
    queue = session.queue,
    shuffle = session.shuffle,
    repeatMode = when (session.repeatMode) {
        "all" -> Player.REPEAT_MODE_ALL
        "one" -> Player.REPEAT_MODE_ONE
        else -> Player.REPEAT_MODE_OFF
    },
)

// Remote playback: transport goes out as Connect commands; picking a track, shuffle and repeat
// replace the remote queue. The remote queue cannot be cleared from here.
internal fun connectActions(vm: MainViewModel, scope: CoroutineScope, connect: State<ConnectSnapshot>): PlaybackActions {
    // Each command runs in the given scope; a thrown failure is caught and shown through
    // vm.notify, with a fixed message when the exception has none.
    fun send(block: suspend () -> Unit) {
        scope.launch { runCatching { block() }.onFailure { vm.notify(it.message ?: "Falha no DORBERIO Connect") } }
    }
    // Resends the current remote queue with its index, position and play state unchanged,
    // overriding only the given shuffle or repeat value; with no session nothing is sent.
    fun replace(shuffle: Boolean? = null, repeatMode: String? = null) = send {
        val session = connect.value.session ?: return@send
        vm.replaceConnectQueue(session.queue, session.queueIndex, session.positionMs, session.playing, shuffle ?: session.shuffle, repeatMode ?: session.repeatMode)
    }
    // Toggle and the shuffle and repeat cycles read connect.value at tap time, so they act on the
    // newest snapshot; a repeatMode of "one" or anything unexpected cycles to "off". select
    // launches replaceConnectQueueFromSession directly rather than through send.
    return PlaybackActions(
        toggle = { send { vm.connectCommand(if (connect.value.session?.playing == true) "pause" else "play") } },
        next = { send { vm.connectCommand("next") } },
        previous = { send { vm.connectCommand("previous") } },
        seek = { positionMs -> send { vm.connectCommand("seek", positionMs = positionMs) } },
        shuffle = { replace(shuffle = connect.value.session?.shuffle != true) },
        repeat = {
            replace(
                repeatMode = when (connect.value.session?.repeatMode) {
                    "off" -> "all"
                    "all" -> "one"
                    else -> "off"
                }
            )
        },
        select = { index -> scope.launch { replaceConnectQueueFromSession(connect, vm, index) } },
        clearQueue = null,
    )
}

// The player that is playing: the remote session while Connect is active, else the controller.
@Composable
private fun activePlayer(vm: MainViewModel, controller: MediaController?): Pair<PlayerState, PlaybackActions> {
    // The State object itself is handed to connectActions, so the remembered actions still read
    // the latest snapshot.
    val connect = vm.connect.collectAsState()
    val scope = rememberCoroutineScope()
    // Called on every composition, before the branch, so the local listener stays registered and
    // its state stays current while Connect is active.
    val local = rememberPlayerState(controller)
    val session = connect.value.session
    // Connect wins only when it is active and a session exists; an active flag with no session
    // falls back to the local player.
    return if (connect.value.active && session != null) {
        // The remote state is rebuilt on each recomposition, while the actions are remembered and
        // rebuilt only if vm, scope or the State object change.
        connectPlayerState(session) to remember(vm, scope, connect) { connectActions(vm, scope, connect) }
    } else {
        local to remember(controller) { controllerActions(controller) }
    }
}

// ---- Player pieces --------------------------------------------------------------------------

@Composable
internal fun PlayerArtwork(track: Track, modifier: Modifier = Modifier) {
    // A square image cropped to fill and clipped to ArtShape; the Panel2 background shows wherever
    // no image is drawn.
    AsyncImage(
        track.artwork,
        track.title,
        modifier.aspectRatio(1f).clip(ArtShape).background(Panel2),
        contentScale = ContentScale.Crop,
    )
}

// Milliseconds as m:ss.
private fun playerTime(ms: Long): String {
    // Negative input is clamped to 0 and leftover milliseconds are dropped: 125999 ms gives 125 s,
    // shown as 2:05. Minutes do not wrap into hours, so 3725000 ms reads 62:05.
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

// Title, like and add-to-playlist, the seek bar, transport, the remote volume while Connect is
// active, and the devices and queue buttons. wide centres everything under the artwork.
@Composable
internal fun PlayerControls(
    model: MainViewModel,
    bootstrap: Bootstrap,
    track: Track,
    state: PlayerState,
    actions: PlaybackActions,
    snapshot: ConnectSnapshot,
    liked: Boolean,
    onLiked: (Boolean) -> Unit,
    playlists: () -> Unit,
    queue: () -> Unit,
    devices: () -> Unit,
    openEntity: (CollectionItem) -> Unit,
    wide: Boolean,
) {
    // Scope for sending the remote volume after its slider is released.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (wide) Alignment.CenterHorizontally else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(track.title, color = Text, fontSize = 26.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    track.artist,
                    Modifier.padding(top = 4.dp).clickable(enabled = track.artistId.isNotBlank()) {
                        // The artist tap is enabled only when artistId is not blank; it opens that
                        // artist as a CollectionItem of type artist.
                        openEntity(CollectionItem(track.artistId, track.artist, type = "artist"))
                    },
                    color = Muted,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The new value is computed once so the shown heart and the stored like agree: onLiked
            // updates the UI, then mutate records the same value with setTrackLike.
            IconButton({
                val next = !liked
                onLiked(next)
                model.mutate { setTrackLike(track, next) }
            }) { MusicIcon(if (liked) "heart-filled" else "heart", color = if (liked) Red else Text) }
            // The add button appears only when the user has at least one playlist, since the
            // dialog lists only those.
            if (bootstrap.playlists.isNotEmpty()) IconButton(playlists) { MusicIcon("add") }
        }
        // While dragging, the slider shows the finger; the seek is sent on release.
        var dragged by remember { mutableStateOf<Float?>(null) }
        val duration = state.duration.coerceAtLeast(0L)
        // The range is at least 0..1 so it is never empty. With duration 0 it is 0f..1f, the value
        // clamps to 0 and the slider is disabled. With duration 200000 and a position of 205000,
        // the value clamps to 200000.
        Slider(
            value = dragged ?: state.position.coerceIn(0L, duration).toFloat(),
            onValueChange = { dragged = it },
            onValueChangeFinished = {
                dragged?.let { actions.seek(it.toLong()) }
                dragged = null
            },
            valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
            enabled = duration > 0,
            colors = SliderDefaults.colors(thumbColor = Ivory, activeTrackColor = Red, inactiveTrackColor = Line),
        )
        Row(Modifier.fillMaxWidth()) {
            // While dragging, the left time follows the finger instead of the player position.
            Text(playerTime(dragged?.toLong() ?: state.position), color = Muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text(playerTime(duration), color = Muted, fontSize = 12.sp)
        }
        // wide spreads the transport evenly; otherwise the buttons keep fixed 8 dp gaps from the
        // start.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (wide) Arrangement.SpaceEvenly else Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shuffle and repeat turn red when on, so the icon alone shows the mode.
            IconButton(actions.shuffle) { MusicIcon("shuffle", color = if (state.shuffle) Red else Text) }
            IconButton(actions.previous) { MusicIcon("previous") }
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(Wine).clickable(onClick = actions.toggle),
                contentAlignment = Alignment.Center,
            ) { MusicIcon(if (state.playing) "pause-solid" else "play-solid", Modifier.size(30.dp), color = Ivory) }
            IconButton(actions.next) { MusicIcon("next") }
            Box(contentAlignment = Alignment.TopEnd) {
                IconButton(actions.repeat) { MusicIcon("repeat", color = if (state.repeatMode != Player.REPEAT_MODE_OFF) Red else Text) }
                // A small "1" sits on the repeat button's top-end corner only for repeat-one,
                // telling it apart from repeat-all, which is also red.
                if (state.repeatMode == Player.REPEAT_MODE_ONE) Text("1", color = Red, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        val session = snapshot.session
        // The volume row exists only while Connect is active with a session; local playback has no
        // volume control here.
        if (snapshot.active && session != null) {
            // Follows the session's volume; the slider sends the new one on release.
            val remoteVolume = remember(session.volume) { mutableFloatStateOf(session.volume.toFloat()) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MusicIcon("volume", color = Muted)
                Slider(
                    value = remoteVolume.floatValue,
                    onValueChange = { remoteVolume.floatValue = it },
                    onValueChangeFinished = { scope.launch { sendRemoteVolume(model, remoteVolume) } },
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(thumbColor = Ivory, activeTrackColor = Red, inactiveTrackColor = Line),
                )
                // Shows the slider's whole-number value, which follows the finger before it is
                // sent.
                Text(remoteVolume.floatValue.toInt().toString(), Modifier.width(32.dp), color = Muted, fontSize = 12.sp, textAlign = TextAlign.End)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(devices) {
                ExpandedPlayerDeviceIcon(snapshot)
                // While Connect is active the device button names the remote device, with a
                // fallback when none is known; otherwise it names this phone.
                Text(
                    if (snapshot.active) snapshot.activeDevice?.name ?: "Dispositivo remoto" else "Este telefone",
                    Modifier.padding(start = 8.dp),
                    color = if (snapshot.active) Red else Text,
                )
            }
            TextButton(queue) {
                MusicIcon("queue")
                Text("Fila", Modifier.padding(start = 8.dp), color = Text)
            }
        }
    }
}

// Picks one of the user's playlists and adds the track to it.
@Composable
private fun PlayerPlaylistDialog(vm: MainViewModel, data: Bootstrap, track: Track, close: () -> Unit) {
    // Lists every playlist in a column capped at 360 dp tall, so a long list scrolls inside the
    // dialog.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Adicionar à playlist") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                data.playlists.forEach { playlist ->
                    Text(
                        playlist.title,
                        Modifier.fillMaxWidth().clickable {
                            // The dialog closes first, then the track is added to the tapped
                            // playlist through vm.mutate.
                            close()
                            vm.mutate { addTrackToPlaylist(this, playlist, track) }
                        }.padding(vertical = 12.dp),
                        fontSize = 15.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(close) { Text("Fechar") } },
    )
}

// The Connect devices: this phone, then each device the server lists. Picking a device transfers
// playback to it (and pauses the phone); "Este telefone" takes it back.
@Composable
private fun ConnectDeviceDialog(
    vm: MainViewModel,
    snapshot: ConnectSnapshot,
    local: PlayerState,
    controller: MediaController?,
    scope: CoroutineScope,
    close: () -> Unit,
) {
    LaunchedEffect(Unit) { runCatching { vm.refreshConnect() } } // fresh devices on opening; the poll goes on
    AlertDialog(
        onDismissRequest = close,
        title = { Text("DORBERIO Connect") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The phone is marked active whenever Connect is not; picking it calls
                // setConnectLocal.
                ConnectDeviceChoice("Este telefone", if (snapshot.active) "Tocar neste aparelho" else "Tocando aqui", !snapshot.active) {
                    close()
                    vm.setConnectLocal()
                }
                if (snapshot.devices.isEmpty()) Text("Nenhum dispositivo encontrado.", color = Muted, fontSize = 13.sp)
                // A device is marked active only while Connect is active and its id matches
                // activeDeviceId.
                snapshot.devices.forEach { device ->
                    ConnectDeviceChoice(device.name, if (device.online) "Disponível" else "Offline", snapshot.active && device.id == snapshot.activeDeviceId) {
                        close()
                        scope.launch {
                            // The transfer carries the device's reported volume and whether the
                            // given state was playing; the local controller is paused only on
                            // success, so a failed transfer leaves the phone as it was and shows a
                            // message.
                            runCatching { vm.transferConnect(device.id, device.reported.volume, local.playing) }
                                .onSuccess { withContext(Dispatchers.Main) { controller?.pause() } } // the controller's own thread
                                .onFailure { vm.notify(it.message ?: "Não foi possível conectar ao dispositivo") }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(close) { Text("Fechar") } },
    )
}

/**
 * One row of the device dialog: an icon, a bold name and a muted note, with the icon and name in
 * red when active.
 */
@Composable
private fun ConnectDeviceChoice(name: String, note: String, active: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target, clipped to ArtShape so the ripple has rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(ArtShape).clickable(onClick = onClick).padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MusicIcon("device", color = if (active) Red else Text)
        Column(Modifier.padding(start = 12.dp)) {
            Text(name, color = if (active) Red else Text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(note, color = Muted, fontSize = 12.sp)
        }
    }
}

// ---- Entry composables ----------------------------------------------------------------------

// Mini player bar: artwork, title/artist and play/pause; a tap opens the expanded player.
// Shows nothing while no track is loaded (locally or on a Connect device).
@Composable
fun MiniPlayer(vm: MainViewModel, controller: MediaController?, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // state and actions come from whichever player is active; snapshot is read separately for the
    // Connect subtitle.
    val (state, actions) = activePlayer(vm, controller)
    val snapshot by vm.connect.collectAsState()
    // getOrNull returns null for index -1 (an empty timeline) or a position past the queue, so the
    // bar is skipped entirely.
    val track = state.queue.getOrNull(state.index) ?: return
    Row(
        modifier
            .fillMaxWidth()
            .clip(SiteShape)
            .background(Panel)
            .border(1.dp, Line, SiteShape)
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PlayerArtwork(track, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = Text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // While Connect is active, the red subtitle adds the device name, or "DORBERIO
            // Connect" when no device is known.
            Text(
                if (snapshot.active) "${track.artist} · ${snapshot.activeDevice?.name ?: "DORBERIO Connect"}" else track.artist,
                color = if (snapshot.active) Red else Muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The play button's own click toggles playback without opening the player.
        IconButton(actions.toggle) { MusicIcon(if (state.playing) "pause-solid" else "play-solid", color = Text) }
    }
}

// Full-screen expanded player with its queue, playlist and Connect device dialogs. Opening an
// entity (the artist) closes the player first.
@Composable
fun ExpandedPlayer(
    vm: MainViewModel,
    data: Bootstrap,
    controller: MediaController?,
    onClose: () -> Unit,
    onOpenEntity: (CollectionItem) -> Unit,
) {
    val (state, actions) = activePlayer(vm, controller)
    val snapshot by vm.connect.collectAsState()
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onClose)
    val track = state.queue.getOrNull(state.index)
    if (track == null) {
        // Nothing left to show (the queue was cleared): back to the shell.
        LaunchedEffect(Unit) { onClose() }
        // Returns at once so nothing below composes without a track; the effect calls onClose a
        // single time.
        return
    }
    // Starts from whether data.likes holds this id and provider; it is rebuilt when the track or
    // the likes list changes, which drops any local toggle.
    val likedState = remember(track.id, track.provider, data.likes) {
        mutableStateOf(data.likes.any { it.id == track.id && it.provider == track.provider })
    }
    // These flags are passed down as MutableStates so the content below can open the queue and
    // playlist dialogs.
    val showQueueState = remember { mutableStateOf(false) }
    val playlistsState = remember { mutableStateOf(false) }
    var showDevices by remember { mutableStateOf(false) }
    val openEntity: (CollectionItem) -> Unit = { item ->
        onClose()
        onOpenEntity(item)
    }
    Box(Modifier.fillMaxSize().background(SiteBackground)) {
        // ExpandedPlayerBoxContent returns a function, which is invoked with this
        // BoxWithConstraints scope inside the system bar padding.
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            ExpandedPlayerBoxContent(
                track, vm, data, state, actions, snapshot, likedState, { showDevices = true }, openEntity,
                state.queue, onClose, showQueueState, playlistsState
            ).invoke(this)
        }
    }
    // Each dialog's close lambda resets its own flag.
    if (showQueueState.value) QueueDialog(state.queue, state.index, actions) { showQueueState.value = false }
    if (playlistsState.value) PlayerPlaylistDialog(vm, data, track) { playlistsState.value = false }
    if (showDevices) ConnectDeviceDialog(vm, snapshot, state, controller, scope) { showDevices = false }
}

// The queue dialog for the shell: the player that is playing (remote while Connect is active).
@Composable
fun QueueDialog(vm: MainViewModel, controller: MediaController?, onDismiss: () -> Unit) {
    // Resolves the active player here, so the shell only passes vm and the controller.
    val (state, actions) = activePlayer(vm, controller)
    QueueDialog(state.queue, state.index, actions, onDismiss)
}

// Now playing, the tracks after it and "Limpar fila" (only where the queue can be cleared). A row
// plays its own queue position, so a track queued twice plays the copy that was picked.
@Composable
internal fun QueueDialog(items: List<Track>, current: Int, actions: PlaybackActions, close: () -> Unit) {
    // usePlatformDefaultWidth false lets the dialog fill the whole screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(SiteBackground).systemBarsPadding()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
                item { QueueDialogHeader(items, current, close, actions) }
                // Keeps the tracks after the current position: current 2 drops the first three
                // items, and current -1 drops nothing.
                val upcoming = items.drop((current + 1).coerceAtLeast(0))
                if (upcoming.isEmpty()) item { Text("Nenhuma próxima faixa.", color = Muted, fontSize = 13.sp) }
                // Row numbers are 1-based queue positions: current 2 and index 0 give 4.
                // SelectQueueItem gets current and index rather than the track.
                itemsIndexed(upcoming) { index, track ->
                    TrackRow(track, SelectQueueItem(actions, current, index), number = current + 2 + index)
                }
                // Clear appears only when clearQueue is set, which happens only when a local
                // controller exists; connectActions sets it to null.
                actions.clearQueue?.let { clear -> item { QueueDialogClearAction(clear, close) } }
            }
        }
    }
}
