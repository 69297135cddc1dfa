/*
 * Wraps a JSON HTTP API in suspend functions for login, library edits, search, imports, playback
 * sync, stream resolution and remote-device control. Most requests go through call, or connectCall
 * for the connect endpoint. Each attaches the session cookie and any CSRF token. On a 401 or 302
 * it re-logs in once with stored credentials, and on a CSRF 403 it refreshes the token once. The
 * session lives in cookie, csrf and authGeneration, which all methods share. establishSession sets
 * them, recoverSession and refreshPlaybackSession replace them under authLock, and logout wipes
 * them with the persisted stores. bootstrap (or login) must run before calls that need the CSRF
 * token, and private parsers turn the responses into Track, CollectionItem, Bootstrap and connect
 * models.
 */
package com.dorberio.music.data

import android.content.Context
import androidx.media3.common.Player
import com.dorberio.music.PlaybackTimingStage
import com.dorberio.music.PlaybackTimingTrace
import com.dorberio.music.data.analyzePlaylist as analyzePlaylistExtension
import com.dorberio.music.data.browse as browseExtension
import com.dorberio.music.data.connectExtend as connectExtendExtension
import com.dorberio.music.data.entity as entityExtension
import com.dorberio.music.data.importAllProvider as importAllProviderExtension
import com.dorberio.music.data.providerPlaylists as providerPlaylistsExtension
import com.dorberio.music.data.startProviderImport as startProviderImportExtension
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one live session shared by every request method, which may run on different threads and
 * coroutines. That is why recoverSession and refreshPlaybackSession swap the cookie only while
 * holding authLock, and why authGeneration is volatile.
 */
class DorberioApi(context: Context) {
    /**
     * Persists the session cookie across restarts and supplies the device id used in playback
     * sync. It is internal so other code in the module can reach it.
     */
    internal val store = SecureSessionStore(context)

    /** Separate from the browser-compatible cookie store. */
    private val bobVault = BobPhoneCredentialStore(context)
    /**
     * Keeps the raw JSON of the last successful bootstrap under "bootstrap" for cachedBootstrap.
     * Each fresh bootstrap also drops the "home" key, and logout clears the whole file.
     */
    private val cache = context.getSharedPreferences("dorberio_native_cache", Context.MODE_PRIVATE)
    /**
     * Starts from the persisted cookie, if any. An empty string means signed out, which makes
     * bootstrap try a credential recovery before its first request.
     */
    private var cookie = store.load().orEmpty()
    /** Serializes playback state syncs so concurrent calls don't race on the same revision. */
    private val playbackSyncMutex = Mutex()
    internal var pendingLegacyMirror: PendingLegacyMirror? = null
    /**
     * Monitor for recoverSession and refreshPlaybackSession, so only one thread at a time replaces
     * cookie, csrf and authGeneration.
     */
    private val authLock = Any()
    /**
     * Incremented whenever the session cookie changes. A request remembers the
     * generation that was current when it started; if it advanced, another
     * request already recovered the session for it.
     */
    @Volatile
    private var authGeneration = 0L
    /**
     * Set to true only by call, when an auth failure cannot be recovered and the caller did not
     * ask to preserve the session. establishSession resets it to false after a successful login.
     */
    private val _authorizationLost = MutableStateFlow(false)
    /** True when the session was lost and a new login is needed. */
    val authorizationLost: StateFlow<Boolean> = _authorizationLost.asStateFlow()
    /**
     * Filled from the bootstrap response and sent as X-CSRF-Token whenever it is non-blank. It is
     * cleared every time the cookie changes, because a token from an old session must not be
     * reused.
     */
    var csrf = ""
        private set
    /**
     * Redirect following is off on purpose. A 302 then reaches call and connectCall, which treat
     * it like a 401, and establishSession can read a 3xx as a successful login. The per-request
     * timeouts set in call and sendBlackbox cover the whole call, on top of these connect and read
     * limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Loads the signed-in user's initial data and, as a side effect, sets the CSRF token that
     * later mutating requests need.
     */
    suspend fun bootstrap(): Bootstrap = withContext(Dispatchers.IO) {
        // Passing the current authGeneration means recoverSession never takes its "someone else
        // already recovered" shortcut. It always clears the session and tries the stored
        // credentials, and if none work, SignedOutException is thrown before any request.
        if (cookie.isBlank() && !recoverSession(authGeneration)) throw SignedOutException()
        val response = call("bootstrap")
        csrf = response.optString("csrf")
        val bootstrap = parseBootstrap(response)
        // Writes the raw response for cachedBootstrap and drops the "home" entry in the same edit.
        // apply() writes asynchronously, so this does not block the IO thread.
        cache.edit().putString("bootstrap", response.toString()).remove("home").apply()
        bootstrap
    }

    /**
     * Offline snapshot of the user data. Returns null when signed out, when nothing is cached, or
     * when the cached JSON no longer parses (runCatching swallows the error).
     */
    fun cachedBootstrap(): Bootstrap? {
        if (cookie.isBlank()) return null
        return runCatching { parseBootstrap(JSONObject(cache.getString("bootstrap", null) ?: return null)) }.getOrNull()
    }

    /**
     * Only the username is trimmed; the password is sent exactly as typed. The credentials are
     * remembered for later silent recovery, then bootstrap fetches the CSRF token and the user
     * data.
     */
    suspend fun login(username: String, password: String): Bootstrap = withContext(Dispatchers.IO) {
        establishSession(username.trim(), password, rememberCredentials = true)
        bootstrap()
    }

    /**
     * Logs in through the web login form and keeps the resulting session cookie.
     */
    private fun establishSession(
        username: String,
        password: String,
        rememberCredentials: Boolean
    ) {
        // Throws IllegalArgumentException for a blank field. recoverSession treats that exception
        // type as "credentials rejected" and deletes the stored pair.
        require(username.isNotBlank() && password.isNotBlank()) { "Informe usu\u00e1rio e senha" }
        // Step one of the form login: a GET of the site root gathers the guest cookies as
        // name=value pairs and scrapes the hidden csrf input from the HTML. If no token is found,
        // error() throws IllegalStateException, which recoverSession treats as a transient
        // failure.
        val (guest, token) = client.newCall(Request.Builder().url("$BASE/").get().build()).execute().use { page ->
            val guest = page.headers("Set-Cookie").map { it.substringBefore(';') }.joinToString("; ")
            val pageText = page.body?.string().orEmpty()
            val token = Regex("name=\"csrf\" value=\"([^\"]+)\"").find(pageText)?.groupValues?.get(1)
                ?: error("Não foi possível iniciar a sessão")
            guest to token
        }
        val form = FormBody.Builder()
            .add("csrf", token)
            .add("username", username)
            .add("password", password)
            .build()
        var signedInCookie: String? = null
        // Step two posts the form with the guest cookie. Because redirects are not followed, a
        // successful login shows up as a 3xx response carrying new Set-Cookie headers.
        val response = client.newCall(
            Request.Builder().url("$BASE/").header("Cookie", guest).post(form).build()
        ).execute()
        response.use {
            // Merges cookies by name, and the later Set-Cookie value wins while keeping its first
            // position. For example, guest "sid=a; x=1" plus "Set-Cookie: sid=b; Path=/" becomes
            // "sid=b; x=1".
            val merged = (guest.split("; ") + it.headers("Set-Cookie").map { header -> header.substringBefore(';') })
                .filter(String::isNotBlank)
                .associateBy { cookiePart -> cookiePart.substringBefore('=') }
                .values
                .joinToString("; ")
            // Only a redirect counts as success. A 2xx answer means the form came back, so
            // signedInCookie stays null and the login is reported as invalid.
            if (merged.isNotBlank() && it.code in 300..399) {
                signedInCookie = merged
            }
        }
        // IllegalArgumentException marks rejected credentials, which recoverSession uses to decide
        // whether to forget them.
        val finalCookie = signedInCookie
            ?: throw IllegalArgumentException("Usuário ou senha inválidos")
        cookie = finalCookie
        // The new session has no token yet; callers must run bootstrap or refreshCsrfFromBootstrap
        // before making CSRF-protected writes.
        csrf = ""
        store.save(cookie)
        _authorizationLost.value = false
        // The session is persisted before the credentials are remembered.
        if (rememberCredentials) bobVault.save(username, password)
        // Bumping the generation lets requests that started under the old cookie see that a newer
        // session exists, when they reach recoverSession.
        authGeneration++
    }

    /**
     * Refetches bootstrap without reauth and without CSRF retry, so a failure here cannot recurse
     * back into recovery. It returns false on any exception or blank token. On success it updates
     * csrf and the bootstrap cache just as bootstrap does.
     */
    private fun refreshCsrfFromBootstrap(): Boolean {
        try {
            val response = call(
                "bootstrap",
                allowReauth = false,
                allowCsrfRefresh = false
            )
            val token = response.optString("csrf")
            if (token.isBlank()) return false
            csrf = token
            cache.edit().putString("bootstrap", response.toString()).remove("home").apply()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Reauthenticates with the stored credentials only when no newer session is
     * already available. The lock lets a burst of failing calls trigger a single
     * login attempt.
     */
    private fun recoverSession(observedGeneration: Long): Boolean = synchronized(authLock) {
        // Shortcut for a burst of failures. Suppose request A started at generation 4 and, while
        // it waited on the lock, request B logged in again, making it 5 with a csrf set. A then
        // sees 5 ≠ 4 with a usable session and just retries.
        if (authGeneration != observedGeneration && cookie.isNotBlank() && csrf.isNotBlank()) {
            return true
        }
        // Otherwise the current session is treated as dead and removed, including the persisted
        // copy, before any re-login is attempted.
        cookie = ""
        csrf = ""
        store.clear()

        // With no saved credentials the block is skipped and recovery returns false.
        bobVault.load()?.let { saved ->
            try {
                // rememberCredentials is false because these credentials came from the vault
                // already.
                establishSession(saved.username, saved.password, rememberCredentials = false)
                // A cookie alone is not enough; recovery succeeds only once a CSRF token is
                // fetched too. If that fetch fails, the new cookie stays set but false is
                // returned.
                if (refreshCsrfFromBootstrap()) return true
            } catch (e: IllegalArgumentException) {
                // Blank or rejected credentials are deleted so later failures do not keep retrying
                // them.
                bobVault.clear()
            } catch (e: Exception) {
                // Transient recovery issues must not erase a valid credential.
            }
        }
        false
    }

    /**
     * cancelAwareNetworkCall's callback is passed on as onHttpCall, which hands it a lambda that
     * cancels the OkHttp call. The 23-second limit covers the whole call. A missing "items" object
     * gives seven empty groups. Each group's string is the type used for entries that carry no
     * "type" key.
     */
    suspend fun search(query: String): SearchGroups = cancelAwareNetworkCall { registerHttpCancellation ->
        val response = call(
            route = "search&q=${java.net.URLEncoder.encode(query, "UTF-8")}",
            timeoutSeconds = 23,
            onHttpCall = registerHttpCancellation
        ).optJSONObject("items")
            ?: JSONObject()
        SearchGroups(
            top = parseItems(response.optJSONArray("top"), "top"),
            tracks = parseItems(response.optJSONArray("tracks"), "track"),
            artists = parseItems(response.optJSONArray("artists"), "artist"),
            albums = parseItems(response.optJSONArray("albums"), "album"),
            playlists = parseItems(response.optJSONArray("playlists"), "playlist"),
            mixes = parseItems(response.optJSONArray("mixes"), "mix"),
            videos = parseItems(response.optJSONArray("videos"), "video")
        )
    }

    /**
     * Flattens the items of every group and skips entries whose title or params is blank.
     * distinctBy keeps the first entry for each params value, so duplicates across groups
     * collapse.
     */
    suspend fun categories(): List<MusicCategory> = withContext(Dispatchers.IO) {
        val groups = call("categories").optJSONArray("groups")
        val out = mutableListOf<MusicCategory>()
        for (g in 0 until (groups?.length() ?: 0)) {
            val items = groups?.optJSONObject(g)?.optJSONArray("items")
            for (i in 0 until (items?.length() ?: 0)) {
                val o = items?.optJSONObject(i) ?: continue
                val title = o.optString("title")
                val params = o.optString("params")
                if (title.isNotBlank() && params.isNotBlank()) out += MusicCategory(title, params)
            }
        }
        out.distinctBy { it.params }
    }

    // Runs the extension in DorberioApiBrowse.kt, which this member would otherwise hide.
    suspend fun browse(kind: String, params: String = ""): List<HomeSection> = browseExtension(kind, params)

    // Runs the extension in DorberioApiEntityDetail.kt, which this member would otherwise hide.
    suspend fun entity(type: String, id: String): EntityDetail = withContext(Dispatchers.IO) { entityExtension(type, id) }

    /**
     * General write helper. It moves the blocking call onto the IO dispatcher with the default
     * reauth and CSRF-retry behaviour, and returns the parsed response body.
     */
    suspend fun mutate(route: String, method: String = "POST", json: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        call(route, method, json)
    }

    /**
     * Liking sends the full track JSON built by trackJson. Unliking only needs provider and
     * provider_track_id to identify the row.
     */
    suspend fun setLike(track: Track, liked: Boolean): JSONObject =
        if (liked) mutate("like", "POST", JSONObject().put("track", trackJson(track)))
        else mutate(
            "like",
            "DELETE",
            JSONObject()
                .put("provider", track.provider)
                .put("provider_track_id", track.id)
        )

    suspend fun setSaved(item: CollectionItem, saved: Boolean): JSONObject {
        // Mixes are saved under the playlist type; every other type is sent unchanged.
        val type = if (item.type == "mix") "playlist" else item.type
        val json = JSONObject()
            .put("type", type)
            .put("provider", item.provider)
            .put("source_id", item.id)
        return mutate("library", if (saved) "POST" else "DELETE", json)
    }

    /**
     * Following sends an artist object with id, name, provider and artwork. Unfollowing identifies
     * the artist by id alone.
     */
    suspend fun setFollowed(item: CollectionItem, followed: Boolean): JSONObject =
        if (followed) {
            mutate(
                "followed-artists",
                "POST",
                JSONObject().put(
                    "artist",
                    JSONObject()
                        .put("id", item.id)
                        .put("name", item.title)
                        .put("provider", item.provider)
                        .put("artwork", item.artwork)
                )
            )
        } else {
            mutate("followed-artists", "DELETE", JSONObject().put("id", item.id))
        }

    /**
     * The playlist id is URL-encoded into the path. track.rawJson is parsed directly, so rawJson
     * that is not a valid JSON object throws JSONException before any request is sent.
     */
    suspend fun addToPlaylist(playlistId: String, track: Track): JSONObject = mutate(
        "playlists/${java.net.URLEncoder.encode(playlistId, "UTF-8")}/items",
        "POST",
        JSONObject().put("track", JSONObject(track.rawJson))
    )

    suspend fun removeFromPlaylist(playlistId: String, track: Track): JSONObject = mutate(
        "playlists/${java.net.URLEncoder.encode(playlistId, "UTF-8")}/items/${java.net.URLEncoder.encode(track.id, "UTF-8")}",
        "DELETE"
    )

    /**
     * The name is trimmed before sending; an empty result is not checked here.
     */
    suspend fun createPlaylist(name: String): JSONObject = mutate(
        "playlists",
        "POST",
        JSONObject().put("name", name.trim())
    )

    // Runs the extension in DorberioApiAnalyzePlaylist.kt, which this member would otherwise hide.
    suspend fun analyzePlaylist(url: String): JSONObject = analyzePlaylistExtension(url)

    /**
     * Posts job_type and source_url and returns the created "job" object. An IllegalStateException
     * is thrown when the response has none.
     */
    suspend fun startPlaylistImport(url: String): JSONObject = withContext(Dispatchers.IO) {
        call(
            "music/import-jobs",
            "POST",
            JSONObject()
                .put("job_type", "playlist")
                .put("source_url", url)
        ).optJSONObject("job") ?: error("Não foi possível iniciar a importação")
    }

    suspend fun integrations(): JSONObject = withContext(Dispatchers.IO) {
        call("integrations")
    }

    // Runs the extension in DorberioApiProviderPlaylists.kt, which this member would otherwise hide.
    suspend fun providerPlaylists(provider: String): JSONArray =
        withContext(Dispatchers.IO) { providerPlaylistsExtension(provider) }

    // Runs the extension in DorberioApiStartProviderImport.kt, which this member would otherwise hide.
    suspend fun startProviderImport(provider: String, externalId: String): JSONObject =
        withContext(Dispatchers.IO) { startProviderImportExtension(provider, externalId) }

    // Runs the extension in DorberioApiImportAllProvider.kt, which this member would otherwise hide.
    suspend fun importAllProvider(provider: String): Int =
        withContext(Dispatchers.IO) { importAllProviderExtension(provider) }

    /**
     * Plain GET of the import job list, returned as the raw JSON object.
     */
    suspend fun importJobs(): JSONObject = withContext(Dispatchers.IO) {
        call("music/import-jobs")
    }

    /**
     * Unlike startPlaylistImport, this posts url and type keys and returns a message. The server's
     * message is used when present, otherwise a fixed default.
     */
    suspend fun importPlaylist(url: String): String {
        val link = url.trim()
        require(link.startsWith("https://")) { "Use um link HTTPS de playlist" }
        return mutate(
            "music/import-jobs",
            "POST",
            JSONObject().put("url", link).put("type", "playlist")
        ).optString("message", "Importação adicionada à fila")
    }

    /** Records that playback of [track] started. */
    suspend fun recordHistory(track: Track): JSONObject = mutate(
        "history",
        "POST",
        JSONObject()
            .put("event", "started")
            .put("play_session_id", java.util.UUID.randomUUID().toString())
            .put("track", trackJson(track))
    )

    /**
     * Short-timeout playback state read that never reauthenticates, refreshes
     * CSRF or drops the session.
     */
    suspend fun playbackStatePreflight(): JSONObject = withContext(Dispatchers.IO) {
        // Uses a 6-second limit, no re-login and no CSRF retry, and preserves the session, so an
        // auth failure only throws SignedOutException. A response without a "state" object throws
        // IllegalStateException.
        call(
            "playback/state",
            timeoutSeconds = 6,
            allowReauth = false,
            allowCsrfRefresh = false,
            preserveSessionOnAuthFailure = true
        ).optJSONObject("state")
            ?: error("Servidor não informou o estado/revisão da reprodução")
    }

    /**
     * Pushes the local player state to the server with optimistic concurrency. Each attempt reads
     * the expected revision and sends a PUT carrying it. A revision conflict is retried after a
     * delay, up to three attempts in total, and any other failure propagates.
     */
    suspend fun syncPlayback(
        queue: List<Track>,
        current: Int,
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        shuffle: Boolean,
        repeatMode: Int,
        takeover: Boolean = false,
        trace: PlaybackTimingTrace? = null,
        prefetchedState: JSONObject? = null,
        expectedOwnerId: String? = null,
    ) {
        // The mutex is held across all attempts and backoff delays, so a later sync waits until
        // this one has fully finished or failed.
        playbackSyncMutex.withLock {
            trace?.mark(PlaybackTimingStage.MUTEX_ACQUIRED)
            withContext(Dispatchers.IO) {
                val currentTrack = queue.getOrNull(current)
                // Maps the player's repeat constants onto the API names; any other value becomes
                // "off".
                val repeatName = when (repeatMode) {
                    Player.REPEAT_MODE_ALL -> "all"
                    Player.REPEAT_MODE_ONE -> "one"
                    else -> "off"
                }
                val deviceId = store.deviceId()
                // Stays true across conflict retries, so a takeover request is repeated with fresh
                // state until one PUT succeeds.
                var takeoverPending = takeover
                var lastFailure: Exception? = null
                // Attempts 0, 1 and 2. A success returns out of withContext, and the catch block
                // rethrows on attempt 2, so the loop never runs a fourth time.
                repeat(3) { attempt ->
                    try {
                        val preflightStartedNs = System.nanoTime()
                        trace?.mark(PlaybackTimingStage.PREFLIGHT_STARTED, preflightStartedNs)
                        // The first attempt reuses the state the caller already
                        // fetched; retries always fetch fresh state.
                        val base = if (attempt == 0 && prefetchedState != null) {
                            trace?.mark(PlaybackTimingStage.EXPECTED_STATE_REUSED)
                            prefetchedState
                        } else {
                            trace?.mark(PlaybackTimingStage.EXPECTED_STATE_FETCHED)
                            call(
                                "playback/state",
                                timeoutSeconds = 6,
                                allowReauth = false,
                                allowCsrfRefresh = false,
                                preserveSessionOnAuthFailure = true
                            ).optJSONObject("state")
                        }
                        trace?.mark(PlaybackTimingStage.PREFLIGHT_COMPLETED)
                        trace?.recordClientRttIfMeasured(max(0L, System.nanoTime() - preflightStartedNs))
                        trace?.mark(PlaybackTimingStage.STATE_MAPPED)
                        // A missing state or a negative revision raises IllegalStateException.
                        // That is caught below as a non-conflict and rethrown, so it is not
                        // retried.
                        val expectedRevision = base
                            ?.optLong("revision", -1L)
                            ?.takeIf { it >= 0L }
                            ?: error("Servidor não informou o estado/revisão da reprodução")
                        // During a takeover the expected owner comes from the caller, else from
                        // the state's active_device_id. A blank id becomes null. Without a
                        // takeover no owner is asserted.
                        val currentOwnerDeviceId = if (takeoverPending) {
                            expectedOwnerId ?: base.optString("active_device_id").ifBlank { null }
                        } else null
                        // If current is out of range, an empty Track is serialized. Positions and
                        // durations below zero are clamped to 0.
                        val payload = JSONObject()
                            .put("track", trackJson(currentTrack ?: Track("", "")))
                            // Only the current track is sent; the queue is left empty.
                            .put("queue", JSONArray())
                            .put("queue_start_index", JSONObject.NULL)
                            .put("queue_cursor_id", JSONObject.NULL)
                            .put("queue_generation", "android-discovery")
                            .put("position_ms", max(0L, positionMs))
                            .put("duration_ms", max(0L, durationMs))
                            .put("is_playing", playing)
                            .put("shuffle", shuffle)
                            .put("repeat_mode", repeatName)
                        // True only for ids with one of the three listed provider prefixes and
                        // exactly one colon. For example, "local:abc" matches, while
                        // "youtube_music:a:b" and "abc" do not. This choice selects the revisioned
                        // PUT below.
                        val mutableState = Regex(
                            "^(local|remote|youtube_music):[^:]+$"
                        ).matches(currentTrack?.id.orEmpty())
                        // Device activation is requested when playing or when taking over. The
                        // activateDevice and ownership values it returns feed the modern payload
                        // and its client_change_id.
                        val modernRequest = playbackPutRequestContract(
                            expectedRevision = expectedRevision,
                            deviceId = deviceId,
                            mutableState = mutableState,
                            activateDevice = playing || takeoverPending,
                            takeover = takeoverPending,
                            expectedOwnerDeviceId = currentOwnerDeviceId
                        )
                        // Forwards the executing thread and the call's cancel lambda to the trace
                        // hook, so the active attempt can be aborted from outside.
                        val onModernHttp: (() -> Unit) -> Unit = { cancel ->
                            trace?.onActiveAttemptHttpCall?.invoke(Thread.currentThread(), cancel)
                        }
                        val response = if (mutableState) {
                            // The string round-trip copies the payload, so the base payload is not
                            // modified when the revision, device and takeover fields are added.
                            val modernPayload = JSONObject(payload.toString())
                                .put("expected_revision", expectedRevision)
                                .put("device_id", deviceId)
                                .put("activate_device", modernRequest.activateDevice)
                                .put("takeover", takeoverPending)
                            modernPayload.put(
                                "client_change_id",
                                "android-${deviceId}-${authGeneration}-o${modernRequest.ownership}-${expectedRevision}-${attempt}"
                            )
                            call(
                                "playback/state",
                                "PUT",
                                modernPayload,
                                allowReauth = false,
                                allowCsrfRefresh = false,
                                onHttpCall = onModernHttp,
                                preserveSessionOnAuthFailure = true
                            )
                        } else {
                            // Tracks without the prefix pattern get the plain payload, with no
                            // expected revision, device or takeover fields.
                            call(
                                "playback/state",
                                "PUT",
                                payload,
                                allowReauth = false,
                                allowCsrfRefresh = false,
                                onHttpCall = onModernHttp,
                                preserveSessionOnAuthFailure = true
                            )
                        }
                        trace?.mark(PlaybackTimingStage.PUT_COMPLETED, persisted = false)
                        // The owner the server reports after the write; a blank value becomes
                        // null.
                        val echoedOwner = response.optJSONObject("state")
                            ?.optString("active_device_id")
                            ?.takeIf(String::isNotBlank)
                        // The owner before the write: during a takeover it is the owner that was
                        // expected, otherwise the one in the state that was read.
                        val priorOwner = if (takeoverPending) {
                            currentOwnerDeviceId
                        } else {
                            base?.optString("active_device_id")?.takeIf(String::isNotBlank)
                        }
                        // If this check throws, the exception goes through the generic catch below
                        // like any other failure, and is retried only if it is a revision
                        // conflict.
                        validateAffirmativeOwnership(
                            requestedPlaying = modernRequest.activateDevice,
                            priorOwner = priorOwner,
                            localDeviceId = deviceId,
                            acceptedOwner = echoedOwner,
                            allowMutableTakeover = mutableState
                        )
                        trace?.markNow(PlaybackTimingStage.RESPONSE_VALIDATED, persisted = false)
                        // Cleared once a PUT has been accepted and validated. Both branches below
                        // then return, ending the sync.
                        takeoverPending = false
                        // Tracks with mutable state have no legacy mirror.
                        if (mutableState) {
                            trace?.mark(PlaybackTimingStage.LEGACY_MIRROR_DISABLED)
                            return@withContext
                        }
                        trace?.markNow(PlaybackTimingStage.LEGACY_COMMIT_COMPLETED)
                        return@withContext
                    } catch (e: org.json.JSONException) {
                        throw IllegalStateException("Resposta do estado da reprodução inválida", e)
                    } catch (e: Exception) {
                        lastFailure = e
                        // Only an ApiHttpException can be a revision conflict. Any other
                        // exception, or a conflict on the third attempt, propagates at once.
                        val conflict = isRevisionConflict(e as? ApiHttpException)
                        if (!conflict || attempt == 2) throw e
                        // Only revision conflicts are retried, after a backoff delay.
                        val retryDelayMs =
                            conflictRetryDelayMillis(attempt, Options.DEFAULT_RANDOM.nextInt())
                        trace?.addConflictRetries(1, retryDelayMs)
                        delay(retryDelayMs)
                    }
                }
                throw lastFailure ?: IllegalStateException("Sincronização indisponível")
            }
        }
    }

    /**
     * Writes the queue with a 6-second limit and no re-login, preserving the session on auth
     * failure. CSRF refresh keeps its default and stays allowed. The response is discarded.
     */
    internal fun writeLegacyQueue(payload: JSONObject) {
        call(
            "queue",
            "PUT",
            payload,
            timeoutSeconds = 6,
            allowReauth = false,
            preserveSessionOnAuthFailure = true
        )
    }

    /**
     * Returns the track unchanged when it is already playable from a provider. Otherwise it
     * searches by title and artist, with blank parts dropped (title "Song" and blank artist give
     * the query "Song"), and falls back to the strict server-side resolve.
     */
    suspend fun playableTrack(track: Track): Track {
        if (isPlayableProviderTrack(track)) return track
        require(track.title.isNotBlank()) { "Faixa indispon\u00edvel" }
        val query = listOf(track.title, track.artist).filter { it.isNotBlank() }.joinToString(" ")
        return chooseDiscoveryTrack(track, search(query)) ?: strictDiscoveryAlternative(track, track)
    }

    /**
     * Sends only title, artist, album and duration to the resolver. The result must pass
     * validatedDiscoveryAlternative against both the requested and the rejected track, or an
     * IllegalStateException is thrown.
     */
    suspend fun strictDiscoveryAlternative(requested: Track, rejected: Track): Track =
        cancelAwareNetworkCall { registerHttpCancellation ->
            val wanted = JSONObject()
                .put("title", requested.title)
                .put("artist", requested.artist)
                .put("album", requested.album)
                .put("duration", requested.duration)
            val found = call(
                "discovery/resolve",
                "POST",
                JSONObject().put("track", wanted),
                timeoutSeconds = 23,
                onHttpCall = registerHttpCancellation
            ).optJSONObject("track")
            validatedDiscoveryAlternative(requested, rejected, found?.let(::track))
                ?: error("Esta grava\u00e7\u00e3o n\u00e3o est\u00e1 dispon\u00edvel; tente outra vers\u00e3o")
        }

    /**
     * Tracks to continue after [seed]: its neighbours in [existing], otherwise
     * its album, otherwise a search by artist.
     */
    suspend fun continuity(seed: Track, existing: List<Track>, limit: Int = 10): List<Track> =
        withContext(Dispatchers.IO) {
            // Tracks are matched by id, or by title when the id is blank. If both are blank there
            // is nothing to continue from.
            val seedKey = seed.id.ifBlank { seed.title }.ifBlank { return@withContext emptyList() }
            val index = existing.indexOfFirst { (it.id.ifBlank { it.title }) == seedKey }.takeIf { it >= 0 }
            // Rotates the list to start after the seed, wrapping around. For example, existing [A,
            // B, S, C] with seed S gives [C, A, B]. Only playable tracks are kept, up to limit,
            // and an empty result falls through to the album lookup.
            if (index != null && existing.size > 1) {
                (existing.drop(index + 1) + existing.take(index))
                    .filter(::isPlayableProviderTrack)
                    .take(limit)
                    .takeIf(List<Track>::isNotEmpty)
                    ?.let { return@withContext it }
            }

            // Seeds whose provider is "album" look the album up by id; otherwise the album name is
            // used as the lookup key.
            val album = if (seed.provider == "album" && seed.albumId.isNotBlank()) seed.albumId else seed.album
            val encoded = java.net.URLEncoder.encode(album, "UTF-8")
            // With no album there is no request and the queue is empty, which leads straight to
            // the artist search.
            val albumQueue = if (album.isBlank()) {
                emptyList()
            } else {
                parseTracks(call("album&album=$encoded").optJSONArray("tracks"))
                    .filter(::isPlayableProviderTrack)
                    .filterNot { (it.id.ifBlank { it.title }) == seedKey }
                    .take(limit)
            }
            // Last resort: search by artist, or by title when the artist is blank. Tracks are
            // flattened out of each result item, with the seed itself and unplayable tracks
            // removed.
            albumQueue.ifEmpty {
                search(seed.artist.ifBlank { seed.title }).tracks
                    .flatMap { it.tracks }
                    .filter(::isPlayableProviderTrack)
                    .filterNot { (it.id.ifBlank { it.title }) == seedKey }
                    .take(limit)
            }
        }

    /** Identifier of this device, kept by the session store. */
    fun localDeviceId(): String = store.deviceId()

    /**
     * Unlike playbackStatePreflight, this uses the default re-login, CSRF refresh and session
     * clearing on auth failure. It returns null when no owner is reported.
     */
    suspend fun playbackOwnerId(): String? = withContext(Dispatchers.IO) {
        call(
            "playback/state",
            timeoutSeconds = 6
        ).optJSONObject("state")
            ?.optString("active_device_id")
            ?.takeIf(String::isNotBlank)
    }

    /**
     * Adopts a persisted cookie that differs from the one in memory. The CSRF token is dropped and
     * the generation bumped, as on any session change. A matching cookie leaves everything as it
     * is.
     */
    private fun refreshPlaybackSession() {
        synchronized(authLock) {
            val saved = store.load().orEmpty()
            if (saved == cookie) return
            cookie = saved
            csrf = ""
            authGeneration++
        }
    }

    /**
     * Asks the server for a stream URL. Speculative (prefetch) requests use the PREFETCH policy's
     * reauth, CSRF and session-preservation flags. A missing "resolution" object throws
     * JSONException from getJSONObject. A blank or unnormalisable URL ends in
     * PlaybackResolveException carrying the server's error code.
     */
    suspend fun resolve(
        track: Track,
        speculative: Boolean = false,
        trace: PlaybackTimingTrace? = null,
    ): String =
        cancelAwareNetworkCall { registerHttpCancellation ->
            val requestPolicy = if (speculative) ResolveRequestPolicy.PREFETCH else ResolveRequestPolicy.PLAYBACK
            // Pick up the latest stored session before resolving.
            refreshPlaybackSession()
            // track.rawJson is parsed directly, so it must be a valid JSON object. The model's
            // provider, id, title and artist override any matching keys in it.
            val body = JSONObject(track.rawJson)
                .put("provider", track.provider)
                .put("provider_track_id", track.id)
                .put("title", track.title)
                .put("artist", track.artist)
            // Diagnostic attempt ids are attached only to real playback requests, never to
            // prefetches.
            val attemptId = if (speculative) null else BlackBoxTrace.current()
            // Launched in a fresh scope, so the start notice neither delays nor is cancelled with
            // this resolve.
            if (attemptId != null) CoroutineScope(Dispatchers.IO).launch {
                this@DorberioApi.resolveStarted(attemptId)
            }
            val requestBody = JSONObject().put("track", body)
            if (attemptId != null) requestBody.put("blackbox_attempt", attemptId)
            val resolution = call(
                "playback/resolve",
                "POST",
                requestBody,
                timeoutSeconds = 23,
                allowReauth = requestPolicy.allowReauth,
                allowCsrfRefresh = requestPolicy.allowCsrfRefresh,
                onHttpCall = registerHttpCancellation,
                preserveSessionOnAuthFailure = requestPolicy.preserveSessionOnAuthFailure
            ).getJSONObject("resolution")
            resolution.optString("playback_url").takeIf(String::isNotBlank)?.let { playableUrl ->
                trace?.mark(PlaybackTimingStage.URL_RESOLVE_OK)
                // normalizePlaybackUrl is given BASE. A null result falls through to the exception
                // below instead of returning.
                normalizePlaybackUrl(BASE, playableUrl)?.let { return@cancelAwareNetworkCall it }
            }
            val terminalReason = resolution.optString("error", "unknown_resolution_error")
            throw PlaybackResolveException(terminalReason)
        }

    /** Reports one Black Box diagnostic event; failures are ignored. */
    suspend fun sendBlackbox(
        attempt: String,
        event: String,
        stage: String,
        reason: String = "none",
        elapsedMs: Long? = null
    ) {
        // Skips silently when signed out or when the attempt id is not 36 characters long, the
        // length of a canonical UUID string.
        if (cookie.isBlank() || attempt.length != 36) return
        withContext(Dispatchers.IO) {
            try {
                // A single CSRF fetch is tried; if the token is still missing the event is
                // dropped.
                if (csrf.isBlank()) refreshCsrfFromBootstrap()
                if (csrf.isBlank()) return@withContext
                val body = JSONObject()
                    .put("attempt_id", attempt)
                    .put("event", event)
                    .put("stage", stage)
                    .put("reason", reason)
                    .put("platform", "android")
                    .put("release", "code113")
                // elapsed_ms is sent only when it lies between 0 and 3,600,000 ms, one hour.
                if (elapsedMs != null && elapsedMs in 0L..3_600_000L) body.put("elapsed_ms", elapsedMs)
                // Built by hand instead of through call, so there is no re-login, no CSRF retry
                // and no session clearing. The call is limited to 3 seconds, and the response body
                // is closed unread.
                val request = Request.Builder()
                    .url("$BASE/api/blackbox.php")
                    .header("Cookie", cookie)
                    .header("X-CSRF-Token", csrf)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).apply {
                    timeout().timeout(3, TimeUnit.SECONDS)
                }.execute().use { _ -> }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Exposes only the session cookie, as a header map for requests made outside this class.
     */
    fun authHeaders() = mapOf("Cookie" to cookie)
    /**
     * Clears the session in memory and in the store, the remembered credentials and the whole
     * response cache. Recovery then has nothing to log in with.
     */
    fun logout() {
        cookie = ""
        csrf = ""
        authGeneration++
        store.clear()
        bobVault.clear()
        cache.edit().clear().apply()
    }
    /**
     * Starts from rawJson when it parses, else from an empty object. provider, id, title and
     * artist always overwrite. Album and the two ids are written only when non-blank, so values
     * already in rawJson survive blank model fields.
     */
    internal fun trackJson(track: Track): JSONObject = runCatching { JSONObject(track.rawJson) }.getOrDefault(JSONObject())
        .put("provider", track.provider)
        .put("provider_track_id", track.id)
        .put("title", track.title)
        .put("artist", track.artist)
        .apply {
            if (track.album.isNotBlank()) put("album", track.album)
            if (track.artistId.isNotBlank()) put("artist_id", track.artistId)
            if (track.albumId.isNotBlank()) put("album_id", track.albumId)
        }
    /**
     * Same request flow as call, but for the connect endpoint, with no per-call timeout or cancel
     * hook. Failures raise a plain IllegalStateException instead of ApiHttpException. An
     * unrecovered auth failure always clears the session and never sets authorizationLost.
     */
    internal fun connectCall(
        action: String,
        method: String = "GET",
        json: JSONObject? = null,
        allowReauth: Boolean = true,
        allowCsrfRefresh: Boolean = true
    ): JSONObject {
        // Captured before sending, so recoverSession can tell whether another request already
        // replaced the session while this one was in flight.
        val generation = authGeneration
        val request = Request.Builder()
            .url("$BASE/api/connect.php?action=${java.net.URLEncoder.encode(action, "UTF-8")}")
            .header("Accept", "application/json")
            .header("Cookie", cookie)
        if (csrf.isNotBlank()) request.header("X-CSRF-Token", csrf)
        val body = (json ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        when (method) {
            "POST" -> request.post(body)
            "PUT" -> request.put(body)
            "DELETE" -> request.delete(body)
            else -> request.get()
        }
        client.newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank body reads as {}. A non-JSON body throws JSONException, even on an error
            // status.
            val responseJson = JSONObject(text.ifBlank { "{}" })
            if (response.code == 401 || response.code == 302) {
                // The retry passes allowReauth = false, so a second auth failure clears the
                // session and throws.
                return if (allowReauth && recoverSession(generation)) {
                    connectCall(action, method, json, allowReauth = false, allowCsrfRefresh = allowCsrfRefresh)
                } else {
                    cookie = ""
                    csrf = ""
                    store.clear()
                    throw SignedOutException()
                }
            }
            // A 403 whose error text matches the CSRF message (ignoring case) gets one retry with
            // a fresh token, with allowCsrfRefresh off to stop loops.
            if (response.code == 403 && allowCsrfRefresh &&
                responseJson.optString("error").equals("CSRF inválido", ignoreCase = true) &&
                refreshCsrfFromBootstrap()
            ) {
                return connectCall(action, method, json, allowReauth, allowCsrfRefresh = false)
            }
            if (!response.isSuccessful) error(responseJson.optString("error", "Falha no LUMIO Connect"))
            return responseJson
        }
    }
    /**
     * Central request path for index.php routes. The route string is placed in the query
     * unencoded, so callers encode user values themselves. A 401 or 302 triggers at most one
     * re-login and a CSRF 403 at most one token refresh; any other non-2xx status throws
     * ApiHttpException.
     */
    internal fun call(
        route: String,
        method: String = "GET",
        json: JSONObject? = null,
        timeoutSeconds: Long? = null,
        allowReauth: Boolean = true,
        allowCsrfRefresh: Boolean = true,
        onHttpCall: ((() -> Unit) -> Unit)? = null,
        preserveSessionOnAuthFailure: Boolean = false
    ): JSONObject {
        // Snapshot for recoverSession's "already recovered" check, taken before the request goes
        // out.
        val generation = authGeneration
        val request = Request.Builder()
            .url("$BASE/api/index.php?r=$route")
            .header("Accept", "application/json")
            .header("Cookie", cookie)
        if (csrf.isNotBlank()) request.header("X-CSRF-Token", csrf)
        val body = (json ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
        when (method) {
            "POST" -> request.post(body)
            "PUT" -> request.put(body)
            "DELETE" -> request.delete(body)
            else -> request.get()
        }
        val httpCall = client.newCall(request.build())
        // Overrides the client limits with one deadline for the whole call, covering connect,
        // write and read.
        if (timeoutSeconds != null) httpCall.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        // Handed over before execute, so the receiver can cancel the blocking call from another
        // thread.
        onHttpCall?.invoke { httpCall.cancel() }
        httpCall.execute().use { response ->
            val text = response.body?.string().orEmpty()
            val responseJson = JSONObject(text.ifBlank { "{}" })
            if (response.code == 401 || response.code == 302) {
                return if (allowReauth && recoverSession(generation)) {
                    call(
                        route, method, json, timeoutSeconds, allowReauth = false,
                        allowCsrfRefresh = allowCsrfRefresh, onHttpCall = onHttpCall,
                        preserveSessionOnAuthFailure = preserveSessionOnAuthFailure
                    )
                } else {
                    // Callers such as playback sync keep the cookie and leave the flag untouched,
                    // but still receive SignedOutException.
                    if (!preserveSessionOnAuthFailure) {
                        cookie = ""
                        csrf = ""
                        store.clear()
                        // Tell the UI that a new login is needed.
                        _authorizationLost.value = true
                    }
                    throw SignedOutException()
                }
            }
            if (response.code == 403 && allowCsrfRefresh &&
                responseJson.optString("error").equals("CSRF inválido", ignoreCase = true) &&
                refreshCsrfFromBootstrap()
            ) {
                return call(
                    route, method, json, timeoutSeconds, allowReauth,
                    allowCsrfRefresh = false, onHttpCall = onHttpCall,
                    preserveSessionOnAuthFailure = preserveSessionOnAuthFailure
                )
            }
            // Carries the status code and the server's error message; syncPlayback's conflict
            // check relies on this type.
            if (!response.isSuccessful) throw ApiHttpException(
                response.code,
                responseJson.optString("error", "Falha ao carregar")
            )
            return responseJson
        }
    }

    /**
     * Entries that are not objects are skipped. Missing fields take defaults, and volume falls
     * back to 10 and is clamped to 0..100. Only the active device's report is passed on, to refine
     * the session's position.
     */
    internal fun parseConnectSnapshot(json: JSONObject): ConnectSnapshot {
        val devices = json.optJSONArray("items").let { array ->
            (0 until (array?.length() ?: 0)).mapNotNull { index ->
                val item = array?.optJSONObject(index) ?: return@mapNotNull null
                val reported = item.optJSONObject("reported") ?: JSONObject()
                ConnectDevice(
                    id = item.optString("id"),
                    name = item.optString("name", "Dispositivo"),
                    kind = item.optString("kind", "receiver"),
                    online = item.optBoolean("online", false),
                    status = item.optString("status", "offline"),
                    reported = ConnectReported(
                        trackId = reported.optString("provider_track_id"),
                        state = reported.optString("state", "idle"),
                        positionMs = reported.optLong("position_ms", 0L),
                        durationMs = reported.optLong("duration_ms", 0L),
                        volume = reported.optInt("volume", 10).coerceIn(0, 100),
                        reportedAt = reported.optString("reported_at", ""),
                        reportNonce = reported.optString("report_nonce", "")
                    )
                )
            }
        }
        // A blank id becomes null, so no device matches and the session is parsed without a
        // report.
        val activeId = json.optString("active_device_id").ifBlank { null }
        val active = devices.firstOrNull { it.id == activeId }
        val session = parseConnectSession(
            json.optJSONObject("session"),
            active?.reported
        )
        return ConnectSnapshot(devices, activeId, session)
    }

    /**
     * Returns null when there is no session object. With the default index of -1 there is no
     * current track, and no report can match it.
     */
    internal fun parseConnectSession(session: JSONObject?, reported: ConnectReported? = null): ConnectSession? {
        session ?: return null
        val state = session.optJSONObject("state") ?: JSONObject()
        val queue = parseTracks(state.optJSONArray("queue"))
        val index = state.optInt("queue_index", -1)
        val track = queue.getOrNull(index)
        // Example: a report for "t1" at 5000 ms while the session's current track is "t1" gives
        // position 5000. If the current track is "t2", the state's position is used instead.
        val accurateReport = reported?.takeIf { it.trackId == track?.id }
        return ConnectSession(
            targetDeviceId = session.optString("target_device_id"),
            revision = session.optLong("revision", 0L),
            queue = queue,
            queueIndex = index,
            // The receiver's report wins only when it is playing the session's current track.
            positionMs = (accurateReport?.positionMs
                ?: state.optLong("current_position_ms", state.optLong("position_ms", 0L))).coerceAtLeast(0L),
            durationMs = (accurateReport?.durationMs?.takeIf { it > 0 }
                ?: state.optLong("duration_ms", 0L)).coerceAtLeast(0L),
            playing = state.optBoolean("is_playing", false),
            shuffle = state.optBoolean("shuffle", false),
            repeatMode = state.optString("repeat_mode", "off"),
            volume = state.optInt("connect_volume", reported?.volume ?: 10).coerceIn(0, 100),
            sourceContext = state.optString("source_context", "")
        )
    }

    suspend fun connectDevices(): ConnectSnapshot =
        withContext(Dispatchers.IO) { parseConnectSnapshot(connectCall("devices")) }

    /**
     * Volume is clamped to 0..100 before sending. A response without a session object throws
     * IllegalStateException.
     */
    suspend fun connectTransfer(
        deviceId: String,
        volume: Int,
        isPlaying: Boolean
    ): ConnectSession = withContext(Dispatchers.IO) {
        val response = connectCall(
            "transfer",
            "POST",
            JSONObject()
                .put("device_id", deviceId)
                .put("volume", volume.coerceIn(0, 100))
                .put("is_playing", isPlaying)
        )
        parseConnectSession(response.optJSONObject("session"), null)
            ?: error("Sessão Connect indisponível")
    }

    /** Sends a single player command to a Connect device. */
    suspend fun connectCommand(
        deviceId: String,
        command: String,
        positionMs: Long? = null,
        volume: Int? = null
    ): ConnectSession = withContext(Dispatchers.IO) {
        // Optional fields are sent only when given. Position is clamped at 0 and volume to 0..100.
        val body = JSONObject().put("device_id", deviceId).put("command", command)
        positionMs?.let { body.put("position_ms", it.coerceAtLeast(0L)) }
        volume?.let { body.put("volume", it.coerceIn(0, 100)) }
        parseConnectSession(
            connectCall("command", "POST", body).optJSONObject("session"),
            null
        ) ?: error("Sessão Connect indisponível")
    }

    suspend fun connectReplace(
        deviceId: String,
        queue: List<Track>,
        queueIndex: Int,
        positionMs: Long = 0L,
        playing: Boolean = true,
        shuffle: Boolean = false,
        repeatMode: String = "off",
        volume: Int? = null
    ): ConnectSession = withContext(Dispatchers.IO) {
        // Each track's rawJson is parsed directly, so one invalid entry throws before the request
        // is sent.
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("queue", JSONArray().also { array -> queue.forEach { array.put(JSONObject(it.rawJson)) } })
            .put("queue_index", queueIndex)
            .put("position_ms", positionMs.coerceAtLeast(0L))
            .put("is_playing", playing)
            .put("shuffle", shuffle)
            .put("repeat_mode", repeatMode)
        volume?.let { body.put("volume", it.coerceIn(0, 100)) }
        parseConnectSession(
            connectCall("replace", "POST", body).optJSONObject("session"),
            null
        ) ?: error("Sessão Connect indisponível")
    }

    // Runs the extension in DorberioApiConnectExtend.kt, which this member would otherwise hide.
    suspend fun connectExtend(tracks: List<Track>): ConnectSession = connectExtendExtension(tracks)
    /**
     * Arguments are positional, in Bootstrap's declared order. The display name falls back to the
     * username, then to "Perfil". Home sections come from canonicalHomeSections, with items parsed
     * as tracks by default.
     */
    private fun parseBootstrap(j: JSONObject): Bootstrap {
        val home = canonicalHomeSections(j) { parseItems(it, "track") }
        return Bootstrap(
            j.optString("csrf"), j.optJSONObject("user")?.optString("display_name", j.optJSONObject("user")?.optString("username", "Perfil")) ?: "Perfil", home,
            parseTracks(j.optJSONArray("likes")), parseHistory(j.optJSONArray("history")), parseItems(j.optJSONArray("playlists"), "user-playlist"),
            parseItems(j.optJSONArray("library_items"), "library"), parseItems(j.optJSONArray("saved_albums"), "album"),
            parseItems(j.optJSONArray("saved_playlists"), "playlist"), parseItems(j.optJSONArray("followed_artists"), "artist"),
            parseQueue(j.opt("queue"))
        )
    }
    /**
     * The queue may come as a bare array or as an object holding a "queue" array; anything else
     * gives an empty list.
     */
    private fun parseQueue(value: Any?): List<Track> = parseTracks(
        when (value) { is JSONArray -> value; is JSONObject -> value.optJSONArray("queue"); else -> null }
    )
    /**
     * History entries wrap their track under "track"; entries without one are skipped.
     */
    private fun parseHistory(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { i -> a?.optJSONObject(i)?.optJSONObject("track")?.let(::track) }
    internal fun parseTracks(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { i -> a?.optJSONObject(i)?.let(::track) }
    internal fun parseItems(a: JSONArray?, fallback: String) = (0 until (a?.length() ?: 0)).mapNotNull { i -> a?.optJSONObject(i)?.let { item(it, fallback) } }
    internal fun item(o: JSONObject, fallback: String): CollectionItem {
        val type = o.optString("type", fallback)
        // Track-like types prefer provider_track_id, then id, then provider_id. Other types go id,
        // then provider_id, then provider_track_id. Each fallback applies only when the key is
        // absent, not when it holds an empty string.
        val id = if (type == "track" || type == "video" || type == "top") o.optString("provider_track_id").ifBlank { o.optString("id", o.optString("provider_id")) } else o.optString("id", o.optString("provider_id", o.optString("provider_track_id")))
        val itemTracks = parseTracks(o.optJSONArray("items") ?: o.optJSONArray("tracks"))
        // A track-like entry with no nested tracks but with a provider_track_id or video_id
        // becomes a one-track item made from itself.
        val tracks = if (itemTracks.isEmpty() && (type == "track" || type == "video" || type == "top") && o.optString("provider_track_id", o.optString("video_id")).isNotBlank()) listOf(track(o)) else itemTracks
        // provider defaults to "youtube_music", and track_count defaults to the number of nested
        // tracks.
        return CollectionItem(id, o.optString("title", o.optString("name")), o.optString("artist", o.optString("author", o.optString("subtitle", o.optString("description")))), artwork(o), type, tracks, o.optString("provider", "youtube_music"), o.optString("artist_id"), o.optString("album_id"), o.optInt("track_count", itemTracks.size))
    }
    /**
     * The id falls back from provider_track_id to id to video_id, and duration from duration to
     * duration_seconds. The whole source object is kept in rawJson for later requests.
     */
    private fun track(o: JSONObject) = Track(
        id = o.optString("provider_track_id", o.optString("id", o.optString("video_id"))),
        title = o.optString("title", o.optString("name")),
        artist = o.optString("artist"),
        album = o.optString("album"),
        artwork = artwork(o),
        provider = o.optString("provider", "youtube_music"),
        duration = o.optLong("duration", o.optLong("duration_seconds")),
        artistId = o.optString("artist_id"),
        albumId = o.optString("album_id"),
        rawJson = o.toString()
    )
    /**
     * Tries the direct keys in order: artwork, artwork_url, thumbnail, image. Failing those it
     * takes the url of the last thumbnails entry. An empty or missing array gives "".
     */
    private fun artwork(o: JSONObject): String {
        val direct = o.optString("artwork", o.optString("artwork_url", o.optString("thumbnail", o.optString("image"))))
        if (direct.isNotBlank()) return direct
        val thumbnails = o.optJSONArray("thumbnails")
        return thumbnails?.optJSONObject((thumbnails.length() - 1).coerceAtLeast(0))?.optString("url").orEmpty()
    }

    internal data class PendingLegacyMirror(
        val payload: JSONObject,
        val revision: Long,
        val owner: String
    )

    /**
     * Base for every API URL built here, and also passed to normalizePlaybackUrl when resolving
     * stream links.
     */
    companion object { const val BASE = "https://streaming.example" }
}
