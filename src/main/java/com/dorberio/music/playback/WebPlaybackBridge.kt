package com.dorberio.music.playback

import android.content.Context
import android.content.Intent
import com.dorberio.music.PlaybackLog
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Estado reproducible publicado por WebView hacia DorberioMusic. */
object WebPlaybackBridge {
    enum class Command { PLAY, PAUSE, NEXT, PREVIOUS }
    data class Seek(val positionMs: Long)
    data class RestoreWeb(val positionMs: Long, val playing: Boolean)

    /** El estado es siempre un snapshot inmutable: nadie puede mutar la instancia publicada. */
    @Volatile var state = WebPlaybackState()
        private set
    @Volatile var isNativeOwner: Boolean = false
        private set
    private val bridgeGeneration = WebPlaybackGeneration()
    @Volatile internal var commandSink: ((WebPlaybackCommandEnvelope) -> Unit)? = null
    @Volatile internal var serviceSink: ((WebPlaybackEnvelope) -> Unit)? = null
    /**
     * The copy-on-write set lets listeners add or remove themselves while being notified. Adding
     * the same lambda instance twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<(WebPlaybackState) -> Unit>()

    /** Aplica un snapshot publicado por WebView y decide quién es dueño de la reproducción. */
    @Synchronized fun update(context: Context, data: JSONObject) {
        // Reconstruye la identidad desde proveedor y trackId.
        val trackIdentity = WebTrackIdentity.from(data.optString("provider"), data.optString("trackId"))
        // Missing fields become empty strings or 0, negative times clamp to 0, hasPrevious and
        // hasNext default to true, and unknown sound profiles fall back to "vivo".
        val candidate = WebPlaybackState(
            mediaId = trackIdentity?.mediaId.orEmpty(),
            provider = trackIdentity?.provider.orEmpty(),
            trackId = trackIdentity?.trackId.orEmpty(),
            playbackUrl = data.optString("playbackUrl"),
            title = data.optString("title"),
            artist = data.optString("artist"),
            artwork = data.optString("artwork"),
            durationMs = data.optLong("durationMs").coerceAtLeast(0L),
            positionMs = data.optLong("positionMs").coerceAtLeast(0L),
            playing = data.optBoolean("playing"),
            hasPrevious = data.optBoolean("hasPrevious", true),
            hasNext = data.optBoolean("hasNext", true),
            soundProfile = data.optString("soundProfile", "vivo").takeIf { it in setOf("original", "vivo", "impacto") } ?: "vivo"
        )
        // Clearing ownership and advancing the generation come before the envelope, so the service
        // receives the new generation along with takeOwnership false. The early return lets the
        // web snapshot replace the native URL and position unchanged.
        if (shouldRelinquishNativeToWeb(isNativeOwner, candidate.playing, trackIdentity, candidate.playbackUrl)) {
            isNativeOwner = false
            advanceGeneration()
            state = candidate
            persist(context, candidate)
            serviceSink?.invoke(envelope(candidate, takeOwnership = false))
            PlaybackLog.event("NATIVE_OWNER_RELEASED", candidate.mediaId, "service->web", candidate.positionMs)
            listeners.forEach { it(candidate) }
            return
        }
        val nextState = if (keepRenewedNativeSource(isNativeOwner, candidate.mediaId, state.mediaId)) {
            candidate.copy(
                // El servicio nativo sigue siendo dueño: conserva su URL, su posición y su estado de reproducción.
                playbackUrl = state.playbackUrl,
                positionMs = state.positionMs,
                playing = state.playing
            )
        } else candidate
        // This compares against the previous state, so it must run before state is reassigned.
        if (candidate.mediaId != state.mediaId) {
            if (candidate.playing) PlaybackLog.event("PLAY_REQUEST", candidate.mediaId, "web", candidate.positionMs)
        }
        state = nextState
        persist(context, nextState)
        // The handoff is gated on the web's candidate.playing, not on nextState.playing.
        if (!isNativeOwner && candidate.playing && canNativeOwnWebSource(trackIdentity, candidate.playbackUrl)) {
            isNativeOwner = true
            // The generation advances before the envelope and PAUSE are built, so both carry the
            // new generation and anything tagged earlier is stale.
            advanceGeneration()
            PlaybackLog.event("NATIVE_OWNER_ACQUIRED", candidate.mediaId, "web->service", candidate.positionMs)
            // El servicio solo crece a foreground cuando confirma explícitamente reproducción activa.
            startService(context, true)
            serviceSink?.invoke(envelope(nextState, takeOwnership = true))
            // Tras el traspaso web->native se pausa la reproducción web.
            emitCommand(Command.PAUSE)
        } else {
            // Foreground starts only while native owns playback and is playing. Otherwise a plain
            // start is attempted.
            startService(context, isNativeOwner && nextState.playing)
            serviceSink?.invoke(envelope(nextState, takeOwnership = isNativeOwner))
        }
        listeners.forEach { it(nextState) }
    }

    /** Cambia el perfil de sonido global; los valores desconocidos caen en "vivo". */
    fun setSoundProfile(context: Context, profile: String) {
        val cleanProfile = profile.takeIf { it in setOf("original", "vivo", "impacto") } ?: "vivo"
        // An unchanged profile is still persisted and resent to the service, but listeners are not
        // notified.
        if (state.soundProfile == cleanProfile) {
            persist(context, state)
            serviceSink?.invoke(envelope(state, takeOwnership = isNativeOwner))
            return
        }
        val nextState = state.copy(soundProfile = cleanProfile)
        state = nextState
        persist(context, nextState)
        serviceSink?.invoke(envelope(nextState, takeOwnership = isNativeOwner))
        listeners.forEach { it(nextState) }
        PlaybackLog.event("SOUND_PROFILE_BRIDGE", source = "web->service", details = cleanProfile)
    }

    /** Consulta síncrona para cortar preparación/seek iniciados antes de un handoff reciente. */
    fun isCurrent(candidateGeneration: Long): Boolean = bridgeGeneration.isCurrent(candidateGeneration)

    /** Permite que reconciliaciones asíncronas abandonen escrituras de una generación ya desplazada. */
    fun currentGeneration(): Long = bridgeGeneration.current()

    /** Los comandos portan su generation para descartar sentinelas rezagados en el WebView. */
    fun emitCommand(command: Any) {
        commandSink?.invoke(WebPlaybackCommandEnvelope(currentGeneration(), command))
    }

    /** Snapshot de audio local para que la autoridad web mantenga MediaSession y barrera. */
    @Synchronized fun publishNative(context: Context, positionMs: Long, durationMs: Long, playing: Boolean) {
        // Un reporte del media thread que se retrasó tras un handoff no debe volver a crear
        // autoridad nativa ni escribir su posición sobre el owner ya promovido.
        if (!isNativeOwner) return
        state = state.copy(
            durationMs = durationMs.coerceAtLeast(0L),
            positionMs = positionMs.coerceAtLeast(0L),
            playing = playing
        )
        persist(context, state)
        listeners.forEach { it(state) }
    }

    /** La renovación cambia el origen, nunca la identidad ni la barrera de duración. */
    @Synchronized fun publishRenewedSource(
        context: Context,
        mediaId: String,
        oldUrl: String,
        newUrl: String
    ) {
        if (!isNativeOwner || !isTrustedMusicStream(newUrl)) return
        val current = state
        // This acts as a compare-and-set. A renewal for a track or URL that has since been
        // replaced is dropped.
        if (current.mediaId != mediaId || current.playbackUrl != oldUrl) return
        val nextState = current.copy(playbackUrl = newUrl)
        state = nextState
        persist(context, nextState)
        listeners.forEach { it(nextState) }
    }

    /** Restaura el último estado persistido, sin URL y siempre en pausa. */
    fun restore(context: Context): WebPlaybackState {
        val preferences = context.getSharedPreferences("web_playback", Context.MODE_PRIVATE)
        val restoredIdentity = WebTrackIdentity.from(
            preferences.getString("provider", ""),
            preferences.getString("track_id", "")
        )
        // Ninguna URL se guarda en disco.
        preferences.edit().remove("url").apply()
        val candidate = WebPlaybackState(
            mediaId = restoredIdentity?.mediaId.orEmpty(),
            provider = restoredIdentity?.provider.orEmpty(),
            trackId = restoredIdentity?.trackId.orEmpty(),
            playbackUrl = "",
            title = preferences.getString("title", "").orEmpty(),
            artist = preferences.getString("artist", "").orEmpty(),
            artwork = preferences.getString("artwork", "").orEmpty(),
            durationMs = preferences.getLong("duration", 0L),
            positionMs = preferences.getLong("position", 0L),
            playing = false,
            soundProfile = preferences.getString("sound_profile", "vivo") ?: "vivo"
        )
        // In-memory state is replaced only when it has no title yet. The persisted candidate is
        // returned either way, so it can differ from state.
        if (state.title.isBlank()) state = candidate
        PlaybackLog.event("RESTORE_STATE", candidate.mediaId, "persisted", candidate.positionMs, "playing-forced-false")
        return candidate
    }

    private fun startService(context: Context, foreground: Boolean) {
        val intent = Intent(context, DorberioPlaybackService::class.java)
        // Start failures are swallowed, so the state update still completes.
        runCatching {
            if (foreground) context.startForegroundService(intent) else context.startService(intent)
        }
    }

    private fun persist(context: Context, value: WebPlaybackState) {
        context.getSharedPreferences("web_playback", Context.MODE_PRIVATE).edit()
            .putString("id", value.mediaId)
            .putString("provider", value.provider)
            .putString("track_id", value.trackId)
            // Una url autenticada firmada nunca pertenece a persistencia fuera de memoria.
            .remove("url")
            .putString("title", value.title)
            .putString("artist", value.artist)
            .putString("artwork", value.artwork)
            .putLong("duration", value.durationMs)
            .putLong("position", value.positionMs)
            .putString("sound_profile", value.soundProfile)
            .apply()
    }


    fun addListener(listener: (WebPlaybackState) -> Unit) { listeners += listener }
    fun removeListener(listener: (WebPlaybackState) -> Unit) { listeners -= listener }

    /**
     * The generation is read when the envelope is built, so it reflects any advance made earlier
     * in the same update.
     */
    private fun envelope(value: WebPlaybackState, takeOwnership: Boolean): WebPlaybackEnvelope =
        WebPlaybackEnvelope(value, takeOwnership, currentGeneration())

    private fun advanceGeneration() { bridgeGeneration.advance() }
}
