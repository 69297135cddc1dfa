/*
 * Holds a music client's screen state as read-only flows over one API object: the session, search
 * results and search state, a busy flag, a one-off message and a snapshot of remote playback
 * devices. Bootstrap data loads at start and is reloaded after every mutation. A
 * lost-authorization signal from the API resets the session and devices to signed out. A polling
 * loop reads the device list and passes each successful snapshot first to queue continuation, then
 * to the hand-back of playback to this phone. Every remote call that returns a session writes that
 * session's target device id back into the snapshot.
 */
package com.dorberio.music

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.dorberio.music.data.ConnectDevice
import com.dorberio.music.data.ConnectSession
import com.dorberio.music.data.ConnectSnapshot
import com.dorberio.music.data.EntityDetail
import com.dorberio.music.data.SearchGroups
import com.dorberio.music.data.SearchState
import com.dorberio.music.data.SessionState
import com.dorberio.music.data.SignedOutException
import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi
import com.dorberio.music.data.syncPlayback as syncTransferredPlayback
import com.dorberio.music.playback.ConnectStopReceiptGate
import com.dorberio.music.playback.LocalPlaybackBridge
import com.dorberio.music.playback.LocalPlaybackCommand
import com.dorberio.music.playback.LocalPlaybackIntent
import com.dorberio.music.playback.VisibleAudioPreloader
import com.dorberio.music.playback.toMediaItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val api = DorberioApi(app)
    /**
     * The preloader shares viewModelScope, so its work ends with the view model. Logout and lost
     * authorization both clear it.
     */
    internal val visiblePreloader = VisibleAudioPreloader(app, api, viewModelScope)
    private val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session = _session.asStateFlow()
    private val _results = MutableStateFlow(SearchGroups())
    val results = _results.asStateFlow()
    private val _searchState = MutableStateFlow<SearchState>(SearchState.Initial)
    val searchState = _searchState.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /**
     * Holds one user-facing text at a time. A new message replaces the old one until clearMessage
     * sets it back to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    private var searchJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * This is a child of the scope's job, so it dies with the view model, and logout can cancel
     * only the mutations. Because it is a supervisor, one failing mutation does not cancel the
     * others.
     */
    private val mutations = SupervisorJob(viewModelScope.coroutineContext.job)

    private val _connect = MutableStateFlow(ConnectSnapshot())
    val connect = _connect.asStateFlow()

    init {
        viewModelScope.launch {
            // Only true values act here; a false emission does not restore the session.
            api.authorizationLost.collect { lost ->
                if (lost) {
                    visiblePreloader.clear()
                    _connect.value = ConnectSnapshot()
                    _session.value = SessionState.SignedOut
                    _message.value = "Sua sessão expirou. Entre novamente."
                }
            }
        }

        refresh()

        // Polls Connect devices while signed in, more often when a remote session is active.
        viewModelScope.launch {
            while (isActive) {
                val signedIn = _session.value is SessionState.SignedIn
                if (signedIn) {
                    // A failed poll keeps the last snapshot, and the next pass retries after the
                    // delay.
                    runCatching { api.connectDevices() }
                        .onSuccess { _connect.value = it; continueConnectQueue(it); resumeAfterConnectStop(it) }
                } else if (_connect.value.active || _connect.value.devices.isNotEmpty()) {
                    // The snapshot is reset only when it still shows something, so an empty one is
                    // not rewritten on every pass.
                    _connect.value = ConnectSnapshot()
                }
                // Polls every second while a remote session is active or its stop awaits a report,
                // and every four seconds otherwise. The loop keeps running while signed out.
                delay(if (_connect.value.active || connectStop != null) 1_000 else 4_000)
            }
        }
    }

    /**
     * Any cached bootstrap is shown first, then replaced by a fresh one. The job is kept in
     * refreshJob so logout can cancel it.
     */
    fun refresh(): Job = viewModelScope.launch {
        val cached = api.cachedBootstrap()
        _session.value = cached?.let { SessionState.SignedIn(it) } ?: SessionState.Loading
        _session.value = try {
            SessionState.SignedIn(api.bootstrap())
        } catch (_: SignedOutException) {
            SessionState.SignedOut
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other error keeps the user signed in on cached data, with an offline notice.
            // Without a cache, the state becomes Failed with the error text.
            cached?.let {
                _message.value = "Offline — mostrando os dados salvos"
                SessionState.SignedIn(it)
            } ?: SessionState.Failed(error.message ?: "Sem conexão")
        }
    }.also { refreshJob = it }

    fun login(user: String, password: String): Job = viewModelScope.launch {
        _busy.value = true
        _session.value = try {
            // Only the user name is trimmed; the password is sent as typed.
            SessionState.SignedIn(api.login(user.trim(), password))
        } catch (error: Exception) {
            SessionState.Failed(error.message ?: "Falha ao entrar")
        }
        _busy.value = false
    }

    fun logout() {
        // A refresh or mutation still in flight would write its answer over the signed-out state.
        refreshJob?.cancel()
        mutations.cancelChildren()
        visiblePreloader.clear()
        api.logout()
        _connect.value = ConnectSnapshot()
        _session.value = SessionState.SignedOut
    }

    /**
     * This replaces the whole snapshot with the server's, unlike the calls below, which copy only
     * the device id and session into it.
     */
    suspend fun refreshConnect(): ConnectSnapshot =
        api.connectDevices().also { _connect.value = it }

    suspend fun transferConnect(deviceId: String, volume: Int, isPlaying: Boolean): ConnectSession {
        val session = api.connectTransfer(deviceId, volume, isPlaying)
        // The server's targetDeviceId is stored rather than the requested id, so the snapshot
        // follows whichever device the server names.
        _connect.value = _connect.value.copy(
            activeDeviceId = session.targetDeviceId,
            session = session,
        )
        return session
    }

    suspend fun connectCommand(command: String, positionMs: Long? = null, volume: Int? = null): ConnectSession {
        // With no active device, this throws IllegalStateException before any network call.
        val deviceId = _connect.value.activeDeviceId
            ?: throw IllegalStateException("Nenhum dispositivo Connect ativo")
        return api.connectCommand(deviceId, command, positionMs, volume).also { session ->
            _connect.value = _connect.value.copy(activeDeviceId = session.targetDeviceId, session = session)
        }
    }

    suspend fun replaceConnectQueue(
        queue: List<Track>,
        queueIndex: Int,
        positionMs: Long = 0,
        playing: Boolean = true,
        shuffle: Boolean = false,
        repeatMode: String = "off",
    ): ConnectSession {
        val snapshot = _connect.value
        val deviceId = snapshot.activeDeviceId
            ?: throw IllegalStateException("Nenhum dispositivo Connect ativo")
        // Volume comes from the session, then the device's last report, then 30.
        val volume = snapshot.session?.volume
            ?: snapshot.activeDevice?.reported?.volume
            ?: 30
        return api.connectReplace(deviceId, queue, queueIndex, positionMs, playing, shuffle, repeatMode, volume)
            .also { session ->
                _connect.value = snapshot.copy(activeDeviceId = session.targetDeviceId, session = session)
            }
    }

    suspend fun extendConnectQueue(tracks: List<Track>): ConnectSession =
        api.connectExtend(tracks).also { session ->
            _connect.value = _connect.value.copy(
                activeDeviceId = session.targetDeviceId,
                session = session,
            )
        }

    // A remote queue on its last track (repeat off) is extended once with continuity tracks, as
    // the playback service does for the local queue.
    private var connectContinuityKey: String? = null

    private suspend fun continueConnectQueue(snapshot: ConnectSnapshot) {
        val session = snapshot.session?.takeIf { snapshot.active && it.repeatMode == "off" } ?: return
        val seed = session.current?.takeIf { session.queueIndex == session.queue.lastIndex } ?: return
        // The key joins device id, queue size and seed id. Example: a five-track queue at index 4
        // with repeat "off" asks once for that track. After an extension the queue grows, so a new
        // last track gives a new key and asks again.
        val key = "${session.targetDeviceId}:${session.queue.size}:${seed.id}"
        if (key == connectContinuityKey) return
        connectContinuityKey = key
        // Continuity and extension failures are dropped. The key is already stored, so a failed
        // attempt is not retried for the same key.
        val more = runCatching { api.continuity(seed = seed, existing = session.queue, limit = 10) }.getOrDefault(emptyList())
        if (more.isNotEmpty()) runCatching { extendConnectQueue(more) }
    }

    /**
     * Returns false only when no remote session is active. Example: at 95 with delta +10, the
     * target is 100 and a command is sent. At 100 with delta +10, the target equals the current
     * volume, so no command is sent and it still returns true.
     */
    suspend fun adjustConnectVolume(delta: Int): Boolean {
        val snapshot = _connect.value
        if (!snapshot.active) return false
        val current = snapshot.session?.volume
            ?: snapshot.activeDevice?.reported?.volume
            ?: 10
        val target = (current + delta).coerceIn(0, 100)
        if (target == current) return true
        connectCommand("volume", volume = target)
        return true
    }

    // "Este telefone": the device with its report before the stop (the baseline), the session to
    // play here and the local intent, kept until a later poll's report confirms the stop.
    private var connectStop: Triple<ConnectDevice, ConnectSession, LocalPlaybackIntent>? = null

    fun setConnectLocal() {
        // The device stops and the remote session ends on the server too; otherwise the next poll
        // brings it back.
        val snapshot = _connect.value
        val deviceId = snapshot.activeDeviceId
        // The snapshot is cleared at once, so the UI shows this phone while the stop commands run.
        _connect.value = snapshot.copy(activeDeviceId = null, session = null)
        val device = snapshot.activeDevice
        // A stop record is kept only when both the device and the session are known. beginIntent
        // is taken now so a local play started later can be detected.
        if (device != null && snapshot.session != null) connectStop = Triple(device, snapshot.session, LocalPlaybackBridge.beginIntent())
        if (deviceId != null) viewModelScope.launch {
            // Each command has its own runCatching, so disconnect is sent even when stop fails.
            runCatching { api.connectCommand(deviceId, "stop") }
            runCatching { api.connectCommand(deviceId, "disconnect") }
        }
    }

    // Once the device reports the stop (idle) or a pause on the session's track, this phone takes
    // the server's playback from the stopped device and plays the session's track from its
    // position, unless another local play began meanwhile.
    private suspend fun resumeAfterConnectStop(snapshot: ConnectSnapshot) {
        // With no pending stop, or with the stopped device missing from this snapshot, the record
        // stays and is checked on the next poll.
        val (device, session, intent) = connectStop ?: return
        val latest = snapshot.devices.firstOrNull { it.id == device.id } ?: return
        val base = device.reported
        // Both checks compare the latest report with the baseline's reportedAt and nonce. The
        // pause check also needs the session's current track id, which is empty when there is no
        // current track.
        if (!ConnectStopReceiptGate.confirmed(base.reportedAt, latest.reported, latest.online, base.reportNonce) &&
            !ConnectStopReceiptGate.confirmedPause(base.reportedAt, latest.reported, latest.online, session.current?.id.orEmpty(), base.reportNonce)
        ) return
        // The record is cleared before the claim, so a refused claim is not retried on later
        // polls.
        connectStop = null
        val permit = LocalPlaybackBridge.claimAfterCas(intent, "local-ui", true) ?: return
        // The server-side sync runs on IO and its failure is ignored. Local playback starts either
        // way, always with repeat off.
        withContext(Dispatchers.IO) {
            runCatching { api.syncTransferredPlayback(session.queueIndex, session.positionMs, session.shuffle, Player.REPEAT_MODE_OFF, null, null, device.id, true, session.durationMs, true, session.queue) }
        }
        // The permit from the claim goes with the command, so the bridge can tie this replace to
        // the claimed intent.
        LocalPlaybackBridge.submit(LocalPlaybackCommand.Replace(session.queue.map { it.toMediaItem() }, session.queueIndex, session.positionMs, true, session.shuffle, Player.REPEAT_MODE_OFF), null, permit)
    }

    fun search(q: String) {
        // Cancelling the previous job debounces input: only a query left alone for 320 ms reaches
        // the API.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // A blank query clears the results at once, without the delay.
            if (q.isBlank()) {
                _results.value = SearchGroups()
                _searchState.value = SearchState.Initial
                _busy.value = false
                return@launch
            }
            delay(320)
            _busy.value = true
            _searchState.value = SearchState.Loading
            // The results flow changes only on success. On failure the old groups stay while the
            // state shows Failed.
            _searchState.value = runCatching { api.search(q.trim()) }
                .fold(
                    onSuccess = { groups ->
                        _results.value = groups
                        SearchState.Content(groups)
                    },
                    onFailure = { if (it is CancellationException) throw it else SearchState.Failed(it.message ?: "Falha ao buscar") },
                )
            _busy.value = false
        }
    }

    suspend fun entity(type: String, id: String): EntityDetail {
        val detail = api.entity(type, id)
        // Saved and followed flags come from the signed-in bootstrap. Example: an album id found
        // in savedAlbums gives saved true. An artist gives saved false, and followed is checked
        // instead. When not signed in, both flags are false.
        val data = (_session.value as? SessionState.SignedIn)?.data
        return detail.copy(
            saved = when (type) {
                "album" -> data?.savedAlbums?.any { it.id == id }
                "mix", "playlist" -> data?.savedPlaylists?.any { it.id == id }
                else -> false
            } == true,
            followed = type == "artist" && data?.followedArtists?.any { it.id == id } == true,
        )
    }

    /**
     * Runs under mutations, so logout cancels it. The bootstrap reload after the block makes saved
     * lists reflect the change. An error from either step becomes the message; cancellation stays
     * silent.
     */
    fun mutate(block: suspend DorberioApi.() -> Unit): Job = viewModelScope.launch(mutations) {
        _busy.value = true
        runCatching {
            api.block()
            _session.value = SessionState.SignedIn(api.bootstrap())
        }.onFailure { if (it !is CancellationException) _message.value = it.message }
        _busy.value = false
    }

    /**
     * Inside the block, createPlaylist resolves to the API receiver's method, not to this one.
     */
    fun createPlaylist(name: String): Job = mutate { createPlaylist(name) }
    fun notify(message: String?) { _message.value = message }
    fun clearMessage() { _message.value = null }
}
