/*
 * Runs playback as a Media3 session service around one ExoPlayer, where every state change first
 * needs a permit from PlaybackOwnershipFence and FencedPlaybackCoordinator applies committed work
 * on the main looper. Local commands, web snapshots and this app's session controllers all enter
 * through claim-then-commit, and claiming a new owner makes every earlier permit stale. Queue
 * items without a URL get a deferred URI whose identity maps to a track in queuedTracks, and the
 * loader thread turns it into a stream URL through urlCache or a blocking resolve. Player events
 * then drive the one-ahead prefetch, continuity fetch, stall monitor, debounced server sync and
 * error recovery. The extension functions at the end convert between Track and MediaItem through
 * metadata extras.
 */
package com.dorberio.music.playback

import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.dorberio.music.PlaybackLog
import com.dorberio.music.PlaybackTimingStage
import com.dorberio.music.PlaybackTimingTrace
import com.dorberio.music.R
import com.dorberio.music.data.BlackBoxTrace
import com.dorberio.music.data.DorberioApi
import com.dorberio.music.data.Track
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The app's Media3 session service: one ExoPlayer and one MediaSession, driven by permits.
 * Local commands arrive through LocalPlaybackBridge, web hand-overs through WebPlaybackBridge,
 * and queue items with a deferred source are resolved late, on the loader thread.
 */
class DorberioPlaybackService : MediaSessionService() {
    /**
     * Created on first use from the application context. Kotlin's default lazy is synchronized, so
     * that first use may come from a loader thread asking for auth headers or from the main
     * thread.
     */
    internal val recoveryApi: DorberioApi by lazy { DorberioApi(applicationContext) }

    /**
     * The main looper is this service's playback looper, and onPlaybackLooper and the coordinator
     * post work to it through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate starts a
     * launch from the main thread at once, so jobs read the player on its own thread. onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned in onCreate. The coordinator's lambdas read it only when they are called, which is
     * why they can name it before it is set.
     */
    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null

    private val fence = PlaybackOwnershipFence()
    /**
     * Its lambdas capture this and touch player and queuedTracks only when invoked, after
     * onCreate, so they may name properties initialised further down. clearPlayer also empties
     * queuedTracks, so the loader cannot resolve an identity that is no longer queued.
     */
    private val coordinator = FencedPlaybackCoordinator(
        fence = fence,
        isOnPlaybackLooper = { Looper.myLooper() == Looper.getMainLooper() },
        postToPlaybackLooper = { operation -> handler.post(operation) },
        invalidatePending = InvalidatePlaybackWorkAction(this),
        stopPlayer = { player.stop() },
        clearPlayer = {
            player.clearMediaItems()
            queuedTracks.clear()
        },
    )

    // Deferred identity ("provider:id") -> the queued track it stands for; read on loader threads.
    private val queuedTracks = ConcurrentHashMap<String, Track>()
    /**
     * Maps a deferred identity to its resolved stream URL. Replace trims it to the new queue,
     * Clear empties it, and recovery drops the entry of a failed item.
     */
    private val urlCache = DeferredTrackUrlCache()
    private val prefetchGate = OneAheadPrefetchGate()
    /**
     * Written on the main thread and read by preparedUrl, which may run on another thread.
     * Volatile makes that reader see the latest key.
     */
    @Volatile private var prefetchKey: OneAheadPrefetchKey? = null
    private val recoveryGate = PlaybackRecoveryGate()
    private val resumeGate = PlaybackRecoveryResumeGate()

    /**
     * Each job slot holds at most one running job, because a new launch always cancels the one it
     * replaces first.
     */
    private var prefetchJob: Job? = null
    private var recoveryJob: Job? = null
    private var continuityJob: Job? = null
    private var syncJob: Job? = null
    private var monitorJob: Job? = null
    /**
     * Sticky. A takeover asked for by any scheduleSync call survives later calls without one,
     * until a sync under a still-current permit succeeds.
     */
    private var pendingTakeover = false
    private var syncTrace: PlaybackTimingTrace? = null
    /**
     * Volatile because deferredUrl reads it on the loader thread. It is cleared at first playing
     * or by invalidatePlaybackWork.
     */
    @Volatile private var pendingTrace: PlaybackTimingTrace? = null

    /** The permit a trusted standard controller last acted under (MediaTransportPermitPolicy). */
    private var transportPermit: PlaybackPermit? = null

    /**
     * Holds "index|mediaId" of the current selection, or empty when nothing is selected.
     */
    private var selectionKey = ""
    /**
     * The elapsedRealtime at which the selection began. playback_started reports its distance to
     * the first play.
     */
    private var attemptStartedMs = 0L
    private var startReported = false
    private var historyKey = ""
    /**
     * Start of the current run of BUFFERING. It stays null in every other state.
     */
    private var bufferingSinceMs: Long? = null
    private var stallReported = false
    /**
     * Holds the playback position at the previous sample, not a clock time. -1 means this
     * selection has no sample yet.
     */
    private var lastSampleMs = -1L
    /**
     * The selection key for which continuity was last requested, so each selection asks only once.
     */
    private var continuityKey = ""

    /**
     * Bound to one audio session id. onAudioSessionIdChanged releases it so the next apply builds
     * one for the new session.
     */
    private var equalizer: Equalizer? = null
    /**
     * Kept so the profile can be applied again when the audio session changes.
     */
    private var soundProfile = "vivo"

    /**
     * Order matters here. The player exists before the session, and the bridges are wired only
     * once both exist. The sound profile comes last because it needs the player's audio session
     * id.
     */
    override fun onCreate() {
        super.onCreate()
        // Stream URLs of the music host carry the session cookie; deferred items get theirs here.
        val http = DefaultHttpDataSource.Factory().setUserAgent("DORBERIO-Music-Android/Player")
        // DefaultDataSource sends http(s) to the given HTTP factory and handles local schemes such
        // as file and content itself.
        val upstream = DefaultDataSource.Factory(this, http)
        // The resolver sits outside the cache layer, so the cache receives the already resolved
        // stream URI and its headers rather than the deferred one.
        val dataSourceFactory = ResolvingDataSource.Factory(
            VisibleAudioCache.dataSource(this, upstream),
        ) { dataSpec -> resolveDataSpec(dataSpec) }
        // Passing true with the audio attributes makes the player manage audio focus.
        // Becoming-noisy handling pauses playback when the audio output is unplugged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)
        session = MediaSession.Builder(this, player).setCallback(sessionCallback).build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.media_notification_channel)
                .build()
                .apply { setSmallIcon(R.drawable.ic_notification_dorberio) },
        )
        // Each sink stays set until onDestroy detaches it. Until then the bridges can call into
        // this instance from outside.
        LocalPlaybackBridge.claimSink = ClaimLocalOwnershipAction(this)
        LocalPlaybackBridge.commandSink = ExecuteLocalCommandAction(this)
        LocalPlaybackBridge.stopSink = RevokeAndStopAction(coordinator)
        LocalPlaybackBridge.preparedUrlSink = { track -> preparedUrl(track) }
        WebPlaybackBridge.serviceSink = SynchronizeAction(this)
        // At this point the audio session id may still be unset. In that case only a diagnostic
        // status is published, and onAudioSessionIdChanged applies the profile later.
        applySoundProfile(WebPlaybackBridge.state.soundProfile)
    }

    /**
     * Every controller receives the same session. Controllers are filtered in onConnect, not here.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Teardown runs outward-in. Bridges detach first so no new commands arrive, the fence is
     * revoked so queued commits become stale, and pending work is dropped. Only then are the
     * scope, equalizer, session and player released.
     */
    override fun onDestroy() {
        LocalPlaybackBridge.detach()
        WebPlaybackBridge.serviceSink = null
        fence.revoke()
        invalidatePlaybackWork()
        scope.cancel()
        // Wrapped so that a failing equalizer release cannot stop the rest of the teardown.
        runCatching { equalizer?.release() }
        equalizer = null
        session?.release()
        session = null
        player.removeListener(playerListener)
        player.release()
        super.onDestroy()
    }

    // ---- Ownership and local commands ----

    /** A new permit for [owner]; every permit handed out before becomes stale. */
    fun claimLocalOwnership(owner: String): PlaybackPermit = fence.claim(owner)

    /** Runs [command] on the playback looper only while [permit] is still the current one. */
    fun executeLocalCommand(permit: PlaybackPermit, command: LocalPlaybackCommand, trace: PlaybackTimingTrace?) {
        // The trace is marked inside the commit, so it records when the command actually ran
        // rather than when it was requested.
        coordinator.commit(permit) {
            trace?.mark(PlaybackTimingStage.LOCAL_COMMAND_COMMIT)
            applyCommand(command, trace)
        }
    }

    /** Drops every pending asynchronous piece of playback work (prefetch, recovery, continuity). */
    fun invalidatePlaybackWork() {
        // Cancelling the jobs is not enough on its own, because a job may already be past its last
        // suspension. Bumping the gates makes such a job's isCurrent checks fail. Sync and monitor
        // jobs are left running.
        prefetchJob?.cancel()
        recoveryJob?.cancel()
        continuityJob?.cancel()
        prefetchGate.cancel()
        prefetchKey = null
        recoveryGate.invalidate()
        resumeGate.invalidate()
        pendingTrace = null
    }

    /**
     * Called only inside a commit, so it runs on the main looper under a current permit.
     */
    private fun applyCommand(command: LocalPlaybackCommand, trace: PlaybackTimingTrace?) {
        when (command) {
            LocalPlaybackCommand.Play -> {
                // From IDLE the player must be prepared before play does anything. From ENDED it
                // is moved back to the current item's default position, so Play restarts the item.
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
                player.play()
            }
            LocalPlaybackCommand.Pause -> player.pause()
            // hasNextMediaItem takes repeat and shuffle into account. At the last item with repeat
            // off, Next does nothing.
            LocalPlaybackCommand.Next -> if (player.hasNextMediaItem()) player.seekToNextMediaItem()
            // Media3 goes to the start of the current item once playback is past its
            // seek-to-previous limit, and to the previous item otherwise.
            LocalPlaybackCommand.Previous -> player.seekToPrevious()
            is LocalPlaybackCommand.Seek -> player.seekTo(command.positionMs.coerceAtLeast(0L))
            is LocalPlaybackCommand.Select -> if (command.index in 0 until player.mediaItemCount) {
                // An index outside the queue falls through silently. For example, index 7 in a
                // 5-item queue changes nothing.
                player.seekToDefaultPosition(command.index)
                if (player.playbackState == Player.STATE_IDLE) player.prepare()
                player.play()
            }
            LocalPlaybackCommand.ToggleShuffle -> player.shuffleModeEnabled = !player.shuffleModeEnabled
            // Cycles OFF to ALL to ONE and back to OFF. Any other value resets to OFF.
            LocalPlaybackCommand.CycleRepeat -> player.repeatMode = when (player.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            // Work is invalidated first, so a resolve or prefetch still in flight cannot write
            // into the cache after it has been emptied.
            LocalPlaybackCommand.Clear -> {
                invalidatePlaybackWork()
                player.stop()
                player.clearMediaItems()
                queuedTracks.clear()
                urlCache.retain(emptySet())
            }
            is LocalPlaybackCommand.Replace -> {
                // queued registers each new track in queuedTracks before the trim. Example: old
                // queue A,B and new queue B,C leaves B and C in queuedTracks, and only B's cached
                // URL survives.
                val items = command.items.map(::queued)
                // Only the new queue's deferred identities keep their tracks and cached URLs.
                val identities = items.mapNotNull(::identityOf).toSet()
                urlCache.retain(identities)
                queuedTracks.keys.retainAll(identities)
                // Invalidation comes after the trim but before playback changes. It also nulls
                // pendingTrace, which is why the new trace is assigned on the next line.
                invalidatePlaybackWork()
                pendingTrace = trace
                player.shuffleModeEnabled = command.shuffle
                player.repeatMode = command.repeatMode
                // An empty replacement stops here, before setMediaItems, prepare and the takeover
                // sync.
                if (items.isEmpty()) {
                    player.stop()
                    player.clearMediaItems()
                    return
                }
                // Both values are clamped. With 5 items, an index of 9 becomes 4 and -1 becomes 0.
                // A negative position becomes 0.
                player.setMediaItems(items, command.index.coerceIn(0, items.lastIndex), command.positionMs.coerceAtLeast(0L))
                // The intent is recorded with forceNewEpoch before playWhenReady changes. That way
                // the gate sees this queue's intent before the listener's onPlayWhenReadyChanged
                // records it again.
                resumeGate.recordIntent(command.playing, forceNewEpoch = true)
                player.playWhenReady = command.playing
                player.prepare()
                // Only a queue that starts playing asks the server for a takeover. A paused
                // replace syncs without one.
                scheduleSync(takeover = command.playing, trace = trace)
            }
            is LocalPlaybackCommand.Append -> player.addMediaItems(command.items.map(::queued))
        }
    }

    // ---- Web hand-over ----

    /** Applies a web snapshot: sound profile always; the track only when native takes ownership. */
    fun synchronize(envelope: WebPlaybackEnvelope) {
        // Posted when called off the main thread, so everything below reads the fence and the
        // player on the main looper.
        onPlaybackLooper {
            // An envelope from a generation the bridge has moved past is ignored.
            if (!WebPlaybackBridge.isCurrent(envelope.generation)) return@onPlaybackLooper
            val state = envelope.state
            applySoundProfile(state.soundProfile)
            // True only while the current permit is the one that the web hand-over claimed.
            val webOwned = fence.currentPermit()?.owner == WEB_OWNER
            if (!envelope.takeOwnership) {
                // The web took playback back: the native copy stops.
                if (webOwned) coordinator.revokeAndStop()
                return@onPlaybackLooper
            }
            // A repeated snapshot of the same media, already owned by the web hand-over, does not
            // restart it or reset its position.
            if (webOwned && player.currentMediaItem?.mediaId == state.mediaId) return@onPlaybackLooper
            // An untrusted URL is dropped before any claim, so the current owner and queue stay as
            // they are.
            if (!isTrustedMusicStream(state.playbackUrl)) return@onPlaybackLooper
            // durationMs is truncated to seconds. For example, 215_900 becomes 215.
            val track = Track(
                id = state.trackId,
                title = state.title,
                artist = state.artist,
                artwork = state.artwork,
                provider = state.provider,
                duration = state.durationMs / 1000L,
            )
            // Claiming here makes every earlier permit stale, including a local owner's.
            val permit = claimLocalOwnership(WEB_OWNER)
            PlaybackLog.event("NATIVE_TAKEOVER", state.mediaId, "web->service", state.positionMs)
            // The replacement is a one-item queue at index 0 with the web's position and play
            // state, shuffle off, repeat off and no trace. Replace then schedules a sync that
            // takes over when the state is playing.
            executeLocalCommand(
                permit,
                LocalPlaybackCommand.Replace(
                    listOf(track.toMediaItem(state.playbackUrl)),
                    0,
                    state.positionMs,
                    state.playing,
                    false,
                    Player.REPEAT_MODE_OFF,
                ),
                null,
            )
        }
    }

    private fun onPlaybackLooper(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    // ---- Sound profile ----

    private fun applySoundProfile(profile: String) {
        // Any unknown profile falls back to "vivo". For example, "bass" is stored and applied as
        // "vivo".
        val clean = profile.takeIf { it in setOf("original", "vivo", "impacto") } ?: "vivo"
        soundProfile = clean
        val sessionId = player.audioSessionId
        val hasSession = sessionId != C.AUDIO_SESSION_ID_UNSET
        // When no audio session exists yet, only this status, with hasAudioSession false, is
        // published.
        var status = SoundEffectStatus(profile = clean, hasAudioSession = hasSession)
        if (hasSession) {
            try {
                // The equalizer is created once per audio session with priority 0 and reused on
                // later profile changes.
                val eq = equalizer ?: Equalizer(0, sessionId).also { equalizer = it }
                val bands = eq.numberOfBands.toInt()
                val range = eq.bandLevelRange
                for (band in 0 until bands) {
                    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. A value of
                    // 60_000 becomes 60.
                    val centerHz = eq.getCenterFreq(band.toShort()) / 1000
                    // Millibels: "vivo" lifts lows and highs a little, "impacto" lifts them more.
                    val level = when (clean) {
                        "impacto" -> if (centerHz < 250) 600 else if (centerHz > 4_000) 300 else 0
                        "vivo" -> if (centerHz < 250) 300 else if (centerHz > 4_000) 200 else 0
                        else -> 0
                    }.coerceIn(range[0].toInt(), range[1].toInt())
                    // Example for "impacto": a 60 Hz band gets 600 mB (6 dB), 1 kHz gets 0 and 14
                    // kHz gets 300. On a device whose range tops out at 300 mB, the 600 is clamped
                    // to 300.
                    eq.setBandLevel(band.toShort(), level.toShort())
                }
                // "original" switches the equalizer off. Its bands are still written, all at 0.
                eq.enabled = clean != "original"
                status = status.copy(equalizerPresent = true, equalizerEnabled = eq.enabled, bands = bands)
            } catch (error: Exception) {
                // A failure, for example in the Equalizer constructor, keeps only the exception's
                // class name. The status is still published below.
                status = status.copy(fault = error.javaClass.simpleName)
            }
        }
        // Publishes in every case: without a session, after a successful apply, or after a fault.
        SoundEffectDiagnostics.publish(status)
    }

    // ---- Deferred sources ----

    /** Gives a queue item a playable URI: a track without one gets its deferred source. */
    private fun queued(item: MediaItem): MediaItem {
        // Turns any incoming MediaItem into one the player can load, and registers its track when
        // the source is deferred.
        val track = item.toTrack()
        val uri = item.localConfiguration?.uri?.toString().orEmpty()
        // Only an item with a blank URI that carries a track is rebuilt, with a deferred source
        // and its existing metadata as the base. Every other item is kept as it is.
        val withUri = if (uri.isBlank() && track != null) {
            track.toMediaItem(null, item.mediaMetadata)
        } else item
        // Items whose URI is a direct stream have no identity, so they are not registered and the
        // loader passes them straight through.
        val identity = identityOf(withUri)
        if (identity != null && track != null) queuedTracks[identity] = track
        return withUri
    }

    /**
     * Null for any URI that DeferredTrackSource does not recognise as deferred.
     */
    private fun identityOf(item: MediaItem): String? =
        item.localConfiguration?.uri?.toString()?.let(DeferredTrackSource::identityOf)

    /** Runs on the loader thread: a deferred URI becomes its stream URL, resolving it if needed. */
    private fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
        // ResolvingDataSource calls this on the loading thread before every open, including
        // reopens after a seek or a retry.
        val source = dataSpec.uri.toString()
        val identity = DeferredTrackSource.identityOf(source)
        // A non-deferred URI keeps its DataSpec unchanged. A deferred one is swapped for the
        // resolved stream URL.
        val url = if (identity == null) source else deferredUrl(identity)
        val resolved = if (identity == null) dataSpec else dataSpec.withUri(Uri.parse(url))
        // Only a trusted music-host URL gets the session's auth headers. Any other host is opened
        // without them.
        return if (isTrustedMusicStream(url)) resolved.withAdditionalHeaders(recoveryApi.authHeaders()) else resolved
    }

    /**
     * Blocks the loader thread. A cache hit returns at once, and a miss resolves the queued track
     * and stores the result.
     */
    private fun deferredUrl(identity: String): String {
        val trace = pendingTrace
        urlCache.get(identity)?.let { cached ->
            trace?.mark(PlaybackTimingStage.URL_CACHE_RESOLVE)
            return cached
        }
        // An identity that is no longer queued, for example after Clear, fails the open with an
        // IOException, and the player reports it as an error.
        val track = queuedTracks[identity] ?: throw IOException("deferred track not queued")
        val resolution = try {
            // runBlocking holds this loader thread, not the main thread, until resolveWithTimeout
            // finishes or throws.
            runBlocking { resolveWithTimeout(track, this@DorberioPlaybackService) }
        } catch (error: Exception) {
            // A Black Box event is sent only when streamRenewFailureCode maps the error to a code.
            // Every failure, recognised or not, surfaces as an IOException.
            streamRenewFailureCode(error)?.let { blackbox("resolve_failed", "deferred", it) }
            throw IOException("deferred source unavailable", error)
        }
        trace?.mark(PlaybackTimingStage.URL_RESOLVE_OK)
        // Cached so later opens of the same identity, such as seeks or recovery reopens, skip the
        // resolve.
        urlCache.remember(identity, resolution.url)
        // usedAlternative means the resolve played a different track. The event is logged with
        // that track's provider.
        if (resolution.usedAlternative) {
            PlaybackLog.event("STRICT_ALTERNATIVE", identity, "service", null, resolution.track.provider)
        }
        return resolution.url
    }

    /** A URL this service already holds for [track], when the queued track is the same one. */
    private fun preparedUrl(track: Track): String? {
        // Built in the same "provider:id" form as a deferred identity and a queue item's media id.
        val identity = "${track.provider}:${track.id}"
        // The queued track is looked up first. Otherwise the pending prefetch's next track is used
        // when its identity matches, and anything else returns null.
        val queued = queuedTracks[identity] ?: prefetchKey?.takeIf { it.nextIdentity == identity }?.track ?: return null
        // A track that samePreparedTrack does not accept gets no URL, even when its identity
        // matches.
        if (!samePreparedTrack(track, queued)) return null
        // Still null when the identity is known but no URL has been resolved yet.
        return urlCache.get(identity)
    }

    // ---- One-ahead prefetch ----

    private fun schedulePrefetch() {
        // nextMediaItemIndex follows shuffle and repeat order and is C.INDEX_UNSET when there is
        // no next item. oneAheadIndexIsUsable decides whether the pair can be used.
        val count = player.mediaItemCount
        val current = player.currentMediaItemIndex
        val next = player.nextMediaItemIndex
        if (!oneAheadIndexIsUsable(current, next, count)) return
        val nextItem = player.getMediaItemAt(next)
        // Only a deferred next item with a registered track is prefetched. A next item with a
        // direct URL stops here.
        val identity = identityOf(nextItem) ?: return
        val track = queuedTracks[identity] ?: return
        val currentItem = player.getMediaItemAt(current)
        // The key captures both indices, ids and URIs plus the track, so any change to the current
        // or next item produces a different key.
        val key = OneAheadPrefetchKey(
            current,
            currentItem.mediaId,
            currentItem.localConfiguration?.uri?.toString(),
            next,
            identity,
            nextItem.localConfiguration?.uri?.toString().orEmpty(),
            track,
        )
        // A null from begin returns here and leaves any running prefetch untouched.
        val generation = prefetchGate.begin(key) ?: return
        prefetchKey = key
        // The byte budget comes from the current format's bitrate, which is passed as null when
        // unknown.
        val bytes = queuePrefetchBytes(player.audioFormat?.bitrate?.toLong())
        prefetchJob?.cancel()
        prefetchJob = scope.launch {
            try {
                val url = urlCache.get(identity) ?: run {
                    val (_, resolvedUrl) = preparePlayableTrack(track, this@DorberioPlaybackService)
                    // The gate is checked after the suspending resolve, so a result for a queue
                    // that has since changed is never cached.
                    if (!prefetchGate.isCurrent(key, generation)) return@launch
                    // rememberIfAbsent does not overwrite a URL the loader thread stored in the
                    // meantime, and reading back prefers that stored URL.
                    urlCache.rememberIfAbsent(identity, resolvedUrl)
                    urlCache.get(identity) ?: resolvedUrl
                }
                if (!prefetchGate.isCurrent(key, generation)) return@launch
                // The predicate lets the warm-up stop as soon as the gate moves on to another key.
                VisibleAudioCache.warmRange(this@DorberioPlaybackService, url, bytes) {
                    prefetchGate.isCurrent(key, generation)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation ends the job normally instead of being swallowed
                // by the general catch below.
                throw cancelled
            } catch (_: Exception) {
                // A failed prefetch leaves the item to be resolved when it is reached.
            }
        }
    }

    // ---- Player events ----

    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // An item reached while playing goes on (seamlessly): no onIsPlayingChanged tells of it.
            if (player.isPlaying) onStartedPlaying() else onSelection()
            // A transition changes which item comes next, whether the queue has run out, and what
            // the server should be told.
            schedulePrefetch()
            requestContinuity()
            scheduleSync()
        }

        override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
            // Adding, removing or replacing items can change the next item without any transition,
            // so the prefetch is checked again.
            schedulePrefetch()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Repeated BUFFERING callbacks keep the first timestamp. Any other state clears it.
            bufferingSinceMs = if (playbackState == Player.STATE_BUFFERING) {
                bufferingSinceMs ?: SystemClock.elapsedRealtime()
            } else null
            // The mark can repeat on later READY states until first playing clears the trace.
            if (playbackState == Player.STATE_READY) pendingTrace?.mark(PlaybackTimingStage.MEDIA3_READY)
            if (playbackState == Player.STATE_ENDED) scheduleSync()
            // The monitor loop ends on IDLE or ENDED. This restarts it when the state recovers
            // while play is still wanted.
            if (player.playWhenReady) startMonitor()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Every change of intent is recorded, including pauses from the notification or other
            // controllers.
            resumeGate.recordIntent(playWhenReady)
            if (playWhenReady) startMonitor() else monitorJob?.cancel()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) onStartedPlaying()
            publishNative()
            scheduleSync()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only user seeks trigger a sync here. Automatic transitions already sync through
            // onMediaItemTransition.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) scheduleSync()
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = scheduleSync()

        override fun onRepeatModeChanged(repeatMode: Int) = scheduleSync()

        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            // The old equalizer belongs to the previous session id. It is dropped so
            // applySoundProfile builds one for the new session.
            runCatching { equalizer?.release() }
            equalizer = null
            applySoundProfile(soundProfile)
        }

        override fun onPlayerError(error: PlaybackException) = recover(error)
    }

    /**
     * Example: index 2 with media id "p:42" gives "2|p:42", and no current item gives an empty
     * key. Because the index is part of the key, the same track at two queue positions counts as
     * two selections.
     */
    private fun currentKey(): String =
        player.currentMediaItem?.let { "${player.currentMediaItemIndex}|${it.mediaId}" }.orEmpty()

    /**
     * Does nothing while the key is unchanged, so repeated calls for one selection reset nothing.
     */
    private fun onSelection() {
        val key = currentKey()
        if (key == selectionKey) return
        selectionKey = key
        // Recovery state follows the selection, and a new key begins fresh for the gate.
        recoveryGate.select(key)
        // Every newly selected item is a new Black Box attempt.
        BlackBoxTrace.start()
        attemptStartedMs = SystemClock.elapsedRealtime()
        startReported = false
        stallReported = false
        lastSampleMs = -1L
    }

    /**
     * onSelection runs first, so a play that starts without a reported transition still opens a
     * new attempt.
     */
    private fun onStartedPlaying() {
        onSelection()
        // The timing trace ends at first playing, and later READY or loader events no longer mark
        // it.
        pendingTrace?.mark(PlaybackTimingStage.FIRST_PLAYING)
        pendingTrace = null
        // playback_started is sent once per selection, with the time since the selection began.
        if (!startReported) {
            startReported = true
            blackbox("playback_started", "media3", elapsedMs = SystemClock.elapsedRealtime() - attemptStartedMs)
        }
        val track = player.currentMediaItem?.toTrack() ?: return
        // History is recorded once per selection. Failures are swallowed by runCatching.
        if (historyKey == selectionKey) return
        historyKey = selectionKey
        scope.launch { runCatching { recoveryApi.recordHistory(track) } }
    }

    private fun publishNative() {
        // Only mirrored back to the web while the web hand-over owns playback.
        if (fence.currentPermit()?.owner != WEB_OWNER) return
        WebPlaybackBridge.publishNative(
            this,
            player.currentPosition,
            player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            player.isPlaying,
        )
    }

    /** While playback is wanted, samples once a second for stalls, progress and the web mirror. */
    private fun startMonitor() {
        // At most one monitor runs at a time, and a later call while it is active does nothing.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            // Stops when play is no longer wanted or the state leaves BUFFERING and READY. It
            // checks before each one-second wait.
            while (isActive && player.playWhenReady &&
                (player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY)
            ) {
                delay(1_000)
                sample()
            }
        }
    }

    /**
     * One-second health check. It reports a stall once per selection, marks recovery healthy on
     * progress, and mirrors state to the web.
     */
    private fun sample() {
        val buffering = player.playbackState == Player.STATE_BUFFERING
        // Zero whenever no buffering run is active.
        val waitMs = bufferingSinceMs?.let { SystemClock.elapsedRealtime() - it } ?: 0L
        // stallReported is reset only in onSelection, so a selection reports at most one buffer
        // stall.
        if (!stallReported && BlackBoxFailureRules.isBufferStall(waitMs, player.playWhenReady, buffering)) {
            stallReported = true
            blackbox("buffer_stall", "media3", "timeout", waitMs)
        }
        if (player.isPlaying) {
            val position = player.currentPosition
            // The first sample of a selection only stores the position. Later samples mark the
            // selection healthy when hasNoProgress sees movement.
            if (lastSampleMs >= 0 && !BlackBoxFailureRules.hasNoProgress(lastSampleMs, position)) {
                recoveryGate.markHealthy(selectionKey)
            }
            lastSampleMs = position
        }
        publishNative()
    }

    // ---- Recovery ----

    private fun recover(error: PlaybackException) {
        // Without a current item there is nothing to renew, and the error is not even logged.
        val item = player.currentMediaItem ?: return
        // Walks the cause chain to the first HTTP response error. A 403 nested two causes deep
        // yields 403, and no such cause yields null.
        val httpCode = generateSequence(error.cause) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        val key = currentKey()
        val track = item.toTrack()
        // The log entry and the Black Box failure are sent before any gate, so every error is
        // recorded even when no recovery follows.
        PlaybackLog.event("PLAYBACK_ERROR", item.mediaId, "service", player.currentPosition, error.errorCodeName)
        blackbox("playback_failed", "media3", BlackBoxFailureRules.httpReason(httpCode))
        // With no current permit, for example after a revoke, nothing is recovered.
        val permit = fence.currentPermit() ?: return
        // The gate receives the key, the HTTP code and whether the item is a track. A null answer
        // means no recovery attempt.
        val generation = recoveryGate.begin(key, httpCode, track != null) ?: return
        val index = player.currentMediaItemIndex
        val uri = item.localConfiguration?.uri?.toString().orEmpty()
        val position = player.currentPosition
        // The ticket freezes the permit generation, key, index, URI and play intent at the moment
        // of failure. Resume is later judged against these.
        val ticket = resumeGate.capture(permit.generation, key, index, uri, player.playWhenReady)
        val identity = identityOf(item)
        // The failed URL is dropped so the reopen resolves again instead of reusing it.
        identity?.let(urlCache::invalidate)
        recoveryJob?.cancel()
        recoveryJob = scope.launch {
            // A failed stream is renewed for the same track; a deferred item resolves again,
            // which may replace it by its strict alternative.
            val renewed = try {
                if (identity != null) {
                    // A deferred item resolves its track again, bounded by resolveWithTimeout.
                    resolveWithTimeout(track!!, this@DorberioPlaybackService).url
                } else {
                    // A direct-URL item asks for a replacement URI, with a 25-second limit.
                    withTimeout(25_000) { replacementStreamUri(this@DorberioPlaybackService, track) }
                }
            } catch (failure: Exception) {
                // Only failures that streamRenewFailureCode maps to a code are reported and end
                // the recovery here. Others are rethrown out of the job.
                val code = streamRenewFailureCode(failure) ?: throw failure
                blackbox("stream_renew_failed", "recovery", code)
                return@launch
            }
            // Checked after the suspension. A newer failure or selection makes this renewal stale.
            if (!recoveryGate.isCurrent(key, generation)) return@launch
            // Committed under the permit captured at failure, so a change of owner since then
            // discards the renewal.
            coordinator.commit(permit) {
                // The player must still be on the failed item at the same index. Otherwise the
                // renewal is dropped.
                if (player.currentMediaItemIndex != index || currentKey() != key) return@commit
                // Checked before the source changes: same intent, owner, item and failed URI.
                val resume = resumeGate.permits(
                    ticket, permit.generation, key, index,
                    player.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty(),
                )
                if (identity != null) {
                    // For a deferred item only the cache changes. The prepare below reopens
                    // through resolveDataSpec and finds the renewed URL there.
                    urlCache.remember(identity, renewed)
                } else {
                    // A direct item gets its URI replaced in place, and the web bridge is told the
                    // old and new source.
                    player.replaceMediaItem(index, item.buildUpon().setUri(renewed).build())
                    WebPlaybackBridge.publishRenewedSource(this@DorberioPlaybackService, item.mediaId, uri, renewed)
                }
                // Seeks back to where the error happened. The player is IDLE after an error, so it
                // must be prepared again.
                player.seekTo(index, position)
                player.prepare()
                // Play resumes only if the resume gate accepted the ticket. Otherwise the item
                // stays loaded and paused.
                player.playWhenReady = resume
                blackbox("stream_renewed", "recovery")
            }
        }
    }

    // ---- Server reports ----

    private fun requestContinuity() {
        // Continuity is only asked for at the end of the queue with repeat off.
        if (player.hasNextMediaItem() || player.repeatMode != Player.REPEAT_MODE_OFF) return
        val seed = player.currentMediaItem?.toTrack() ?: return
        val key = currentKey()
        // Asked once per selection key, even when the request returns nothing.
        if (key == continuityKey) return
        continuityKey = key
        // The permit is captured now, so items that arrive after a change of owner are discarded
        // by the commit.
        val permit = fence.currentPermit() ?: return
        // Every track currently queued is sent along as existing. Items that are not tracks are
        // skipped.
        val existing = (0 until player.mediaItemCount).mapNotNull { player.getMediaItemAt(it).toTrack() }
        continuityJob?.cancel()
        continuityJob = scope.launch {
            // Any failure counts as an empty result and adds nothing.
            val more = runCatching { recoveryApi.continuity(seed = seed, existing = existing, limit = 10) }
                .getOrDefault(emptyList())
            if (more.isEmpty()) return@launch
            // New items pass through queued, so their deferred identities are registered before
            // the loader needs them.
            coordinator.commit(permit) { player.addMediaItems(more.map { queued(it.toMediaItem()) }) }
        }
    }

    /**
     * Debounced. Each call cancels the pending job, so three calls within 100 ms produce one sync
     * 300 ms after the last of them.
     */
    private fun scheduleSync(takeover: Boolean = false, trace: PlaybackTimingTrace? = null) {
        pendingTakeover = pendingTakeover || takeover
        if (trace != null) syncTrace = trace
        syncJob?.cancel()
        syncJob = scope.launch {
            delay(300)
            // Without a current permit no sync is sent, and the pending takeover stays set.
            val permit = fence.currentPermit() ?: return@launch
            val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }
            val queue = items.mapNotNull { it.toTrack() }
            // Only a queue made entirely of tracks is the server's business (not a radio); an empty
            // one (cleared) tells the server that nothing plays.
            if (queue.size != items.size) return@launch
            // The takeover flag and trace are snapshotted before the call. A takeover raised
            // during the call is therefore not cleared by its success.
            val takeoverNow = pendingTakeover
            val traceNow = syncTrace
            try {
                // Queue, position and modes are read from the player at send time, 300 ms after
                // the last triggering event.
                recoveryApi.syncPlayback(
                    queue = queue,
                    current = player.currentMediaItemIndex,
                    positionMs = player.currentPosition,
                    durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
                    playing = player.playWhenReady && queue.isNotEmpty(),
                    shuffle = player.shuffleModeEnabled,
                    repeatMode = player.repeatMode,
                    takeover = takeoverNow,
                    trace = traceNow,
                )
                // The flags are cleared only while the permit is still current. If another owner
                // claimed in the meantime, the takeover stays pending for the next sync.
                if (fence.isCurrent(permit)) {
                    pendingTakeover = false
                    syncTrace = null
                }
            } catch (cancelled: CancellationException) {
                // A newer scheduleSync cancels this job, and that cancellation is not logged as a
                // sync failure.
                throw cancelled
            } catch (failure: Exception) {
                // Failures are logged only. The takeover flag and trace remain for the next sync
                // to retry.
                PlaybackLog.event("SYNC_FAILED", player.currentMediaItem?.mediaId.orEmpty(), "service", null, failure.javaClass.simpleName)
            }
        }
    }

    /**
     * The attempt is captured synchronously, before launching, so the event belongs to the attempt
     * current at call time even if a new selection starts meanwhile. It runs in its own IO scope,
     * so cancelling the service scope does not cancel it.
     */
    private fun blackbox(event: String, stage: String, reason: String = "none", elapsedMs: Long? = null) {
        val attempt = BlackBoxTrace.current()
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { recoveryApi.sendBlackbox(attempt, event, stage, reason, elapsedMs) }
        }
    }

    // ---- Session ----

    private val sessionCallback = object : MediaSession.Callback {
        // Compares the controller's package and uid with this app's own.
        private fun allowedInternal(controller: MediaSession.ControllerInfo) = InternalMediaControllerPolicy.allowed(
            controller.packageName, controller.uid, packageName, applicationInfo.uid,
        )

        // Like allowedInternal, but also given the system's isTrusted flag for the controller.
        private fun allowedTransport(controller: MediaSession.ControllerInfo) = InternalMediaControllerPolicy.allowedTransport(
            controller.packageName, controller.uid, packageName, applicationInfo.uid, controller.isTrusted,
        )

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // A controller that fails the transport check is rejected outright.
            if (!allowedTransport(controller)) return MediaSession.ConnectionResult.reject()
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            // Only this app's own controllers get the ownership protocol.
            if (allowedInternal(controller)) PlaybackSessionProtocol.commands.forEach { commands.add(it) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        @Deprecated("Deprecated in Media3")
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // The policy weighs the previous transport permit against the current one. The result
            // is stored so the next request is judged against it, and a null result denies the
            // command.
            val permit = MediaTransportPermitPolicy.permitted(allowedTransport(controller), transportPermit, fence.currentPermit())
            transportPermit = permit
            return if (permit != null) SessionResult.RESULT_SUCCESS else SessionResult.RESULT_ERROR_PERMISSION_DENIED
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            // Items from controllers pass through queued. If any item still has no source, the
            // whole batch is refused.
            val items = mediaItems.map(::queued)
            if (items.any { it.localConfiguration == null }) {
                return Futures.immediateFailedFuture(UnsupportedOperationException("media item without source"))
            }
            return Futures.immediateFuture(items.toMutableList())
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Custom commands are answered only for this app's own controllers.
            if (!allowedInternal(controller)) return result(SessionResult.RESULT_ERROR_PERMISSION_DENIED)
            val owner = args.getString(PlaybackSessionProtocol.EXTRA_OWNER_NONCE).orEmpty()
            // The permit is rebuilt from the arguments. A missing generation becomes -1.
            val permit = PlaybackPermit(owner, args.getLong(PlaybackSessionProtocol.EXTRA_GENERATION, -1L))
            return when (customCommand.customAction) {
                PlaybackSessionProtocol.CLAIM -> {
                    // A blank owner is refused before anything is claimed.
                    if (owner.isBlank()) return result(SessionResult.RESULT_ERROR_BAD_VALUE)
                    // The fresh permit goes back in the result, so the controller can send it with
                    // PLAY and STOP.
                    val claimed = claimLocalOwnership(owner)
                    Futures.immediateFuture(
                        SessionResult(
                            SessionResult.RESULT_SUCCESS,
                            Bundle().apply {
                                putString(PlaybackSessionProtocol.EXTRA_OWNER_NONCE, claimed.owner)
                                putLong(PlaybackSessionProtocol.EXTRA_GENERATION, claimed.generation)
                            },
                        ),
                    )
                }
                // PLAY needs the current permit here, and executeLocalCommand checks it once more
                // at commit time.
                PlaybackSessionProtocol.PLAY -> if (fence.isCurrent(permit)) {
                    executeLocalCommand(permit, LocalPlaybackCommand.Play, null)
                    result(SessionResult.RESULT_SUCCESS)
                } else result(SessionResult.RESULT_ERROR_PERMISSION_DENIED)
                // STOP also needs the current permit. It then revokes ownership and stops the
                // player.
                PlaybackSessionProtocol.STOP -> if (fence.isCurrent(permit)) {
                    coordinator.revokeAndStop()
                    result(SessionResult.RESULT_SUCCESS)
                } else result(SessionResult.RESULT_ERROR_PERMISSION_DENIED)
                else -> result(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
            }
        }

        private fun result(code: Int): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(code))
    }

    private companion object {
        /**
         * The owner name for web hand-overs. synchronize and publishNative compare the current
         * permit's owner against it.
         */
        const val WEB_OWNER = "web-handoff"
    }
}

/**
 * toMediaItem writes these keys and toTrack reads them back. Renaming any of them makes already
 * queued items unreadable as tracks.
 */
private const val EXTRA_PROVIDER = "dorberio.provider"
private const val EXTRA_TRACK_ID = "dorberio.track_id"
private const val EXTRA_DURATION = "dorberio.duration"
private const val EXTRA_ARTIST_ID = "dorberio.artist_id"
private const val EXTRA_ALBUM_ID = "dorberio.album_id"
private const val EXTRA_RAW_JSON = "dorberio.raw_json"

/**
 * A queue item for [this] track: media id "provider:id", the track in the metadata extras, and
 * [url] as its source, or a deferred source that the service resolves when the item is reached.
 */
fun Track.toMediaItem(url: String? = null, base: MediaMetadata? = null): MediaItem {
    val extras = Bundle().apply {
        putString(EXTRA_PROVIDER, provider)
        putString(EXTRA_TRACK_ID, id)
        putLong(EXTRA_DURATION, duration)
        putString(EXTRA_ARTIST_ID, artistId)
        putString(EXTRA_ALBUM_ID, albumId)
        putString(EXTRA_RAW_JSON, rawJson)
    }
    // Fields from the base metadata are kept, and the track's fields overwrite them. A blank album
    // or artwork is stored as null rather than as an empty value.
    val metadata = (base?.buildUpon() ?: MediaMetadata.Builder())
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle(album.ifBlank { null })
        .setArtworkUri(artwork.ifBlank { null }?.let(Uri::parse))
        .setExtras(extras)
        .build()
    // A given URL wins. Otherwise a deferred source is used, and if forIdentity throws, the item
    // has no URI and no localConfiguration.
    val source = url ?: runCatching { DeferredTrackSource.forIdentity(provider, id) }.getOrNull()
    // Example: provider "p" and id "7" give media id "p:7", the same form preparedUrl builds.
    return MediaItem.Builder()
        .setMediaId("$provider:$id")
        .setMediaMetadata(metadata)
        .apply { if (source != null) setUri(source) }
        .build()
}

/** The track a queue item stands for, or null for items that are not tracks (a radio). */
fun MediaItem.toTrack(): Track? {
    // Items without the provider or track-id extras are not tracks, for example items added by
    // other sources.
    val extras = mediaMetadata.extras ?: return null
    val provider = extras.getString(EXTRA_PROVIDER) ?: return null
    val id = extras.getString(EXTRA_TRACK_ID) ?: return null
    // Missing strings become empty, a missing raw JSON becomes "{}", and a missing duration reads
    // as 0 through Bundle.getLong.
    return Track(
        id = id,
        title = mediaMetadata.title?.toString().orEmpty(),
        artist = mediaMetadata.artist?.toString().orEmpty(),
        album = mediaMetadata.albumTitle?.toString().orEmpty(),
        artwork = mediaMetadata.artworkUri?.toString().orEmpty(),
        provider = provider,
        duration = extras.getLong(EXTRA_DURATION),
        artistId = extras.getString(EXTRA_ARTIST_ID).orEmpty(),
        albumId = extras.getString(EXTRA_ALBUM_ID).orEmpty(),
        rawJson = extras.getString(EXTRA_RAW_JSON) ?: "{}",
    )
}
