/*
 * Pushes the local queue and playback position to the server as a revision-tagged write, then
 * keeps a legacy queue copy in step. It reads the state for its revision and owner, rejects
 * mismatched ownership, retries any legacy payload left unsent earlier, and PUTs the new state. If
 * a needed legacy write fails, its payload stays in pendingLegacyMirror for the next call. A
 * conflict on the first attempt triggers one more pass with freshly read state.
 */
package com.dorberio.music.data

import android.util.Log
import androidx.media3.common.Player
import com.dorberio.music.PlaybackTimingStage
import com.dorberio.music.PlaybackTimingTrace
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

suspend fun DorberioApi.syncPlayback(
    current: Int,
    positionMs: Long,
    shuffle: Boolean,
    repeatMode: Int,
    prefetchedState: JSONObject?,
    trace: PlaybackTimingTrace?,
    expectedOwnerId: String?,
    takeover: Boolean,
    durationMs: Long,
    playing: Boolean,
    queue: List<Track>,
) {
    val array = JSONArray()
    queue.forEach { array.put(trackJson(it)) }
    // The legacy copy stores whole seconds, so 61500 ms becomes 61.
    val legacyQueue = JSONObject()
        .put("queue", array)
        .put("current", current)
        .put("position", positionMs / 1000)
        .put("shuffle", shuffle)
        .put("repeat", when (repeatMode) {
            Player.REPEAT_MODE_ONE -> "track"
            Player.REPEAT_MODE_ALL -> "queue"
            else -> "off"
        })
        .put("context", "Android")
    var lastError: Throwable? = null
    // A second attempt re-reads the server state after a revision conflict.
    repeat(2) { attempt ->
        val state = if (attempt == 0) prefetchedState else null
        val stateResponse = state ?: call("playback/state", timeoutSeconds = 6L).optJSONObject("state")
            ?: error("Servidor não informou o estado/revisão da reprodução")
        // Both keys must exist, and a non-numeric revision comes back from optLong as -1, which is
        // rejected next.
        if (!stateResponse.has("revision") || !stateResponse.has("active_device_id")) {
            error("Servidor retornou posse/revisão incompleta")
        }
        trace?.mark(PlaybackTimingStage.GET_STATE_OK)
        val revision = stateResponse.optLong("revision", -1L)
        if (revision < 0L) error("Servidor retornou revisão inválida")
        val activeDevice = stateResponse.optString("active_device_id").orEmpty()
        // During a transfer, the expected device must still own playback and must report not
        // playing. A missing is_playing counts as playing and fails.
        expectedOwnerId?.let {
            if (activeDevice != it || stateResponse.optBoolean("is_playing", true)) {
                error("Reprodução remota mudou durante a transferência")
            }
        }
        // Without takeover, the write goes ahead only if there is no owner or the owner is this
        // device.
        if (!takeover && activeDevice.isNotBlank() && activeDevice != store.deviceId()) {
            error("Reprodução ativa em outro dispositivo")
        }
        // An earlier unsent legacy payload is retried only while its owner and revision still
        // match. A failed retry keeps it, other than rethrown cancellation, and a mismatch drops
        // it as stale.
        pendingLegacyMirror?.let { pending ->
            if (activeDevice == pending.owner && revision == pending.revision) {
                runCatching {
                    writeLegacyQueue(pending.payload)
                    pendingLegacyMirror = null
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
            } else {
                pendingLegacyMirror = null
                Log.w("DorberioPlaybackSync", "Discarded stale legacy reconciliation blocker")
            }
        }
        try {
            val response = call(
                "playback/state",
                "PUT",
                JSONObject()
                    .put("device_id", store.deviceId())
                    .put("revision", revision)
                    .put("queue", array)
                    .put("queue_index", current)
                    .put("position_ms", positionMs)
                    .put("duration_ms", durationMs)
                    .put("is_playing", playing)
                    .put("source_context", "Android")
                    .put("shuffle", shuffle)
                    .put("repeat_mode", when (repeatMode) {
                        Player.REPEAT_MODE_ONE -> "track"
                        Player.REPEAT_MODE_ALL -> "queue"
                        else -> "off"
                    })
                    .put("takeover", takeover),
                6L,
            ).optJSONObject("state") ?: error("Servidor não confirmou o estado da reprodução")
            if (!response.has("revision") || !response.has("active_device_id")) {
                error("Servidor retornou confirmação de posse/revisão incompleta")
            }
            val confirmedRevision = response.optLong("revision", -1L)
            val local = store.deviceId()
            val active = response.optString("active_device_id")
            // confirmedRevision is -1 when the key holds no number, and it is checked together
            // with the owner reported by the server.
            if (!playbackCommitConfirmed(local, active, revision, confirmedRevision)) {
                error("Servidor não confirmou a posse/revisão da reprodução")
            }
            trace?.mark(PlaybackTimingStage.PUT_STATE_OK)
            val mirrored = response.optBoolean("legacy_queue_mirrored", false)
            val mirroredRevision = response.optLong("legacy_queue_revision", -1L)
            // If the legacy write fails, its payload is saved with the confirmed revision and this
            // device as owner, so the check at the top of a later call can resend it.
            if (legacyQueueWriteRequired(mirrored, mirroredRevision, confirmedRevision)) {
                runCatching {
                    writeLegacyQueue(legacyQueue)
                    pendingLegacyMirror = null
                    trace?.mark(PlaybackTimingStage.PUT_QUEUE_OK)
                }.onFailure { error ->
                    pendingLegacyMirror = DorberioApi.PendingLegacyMirror(
                        legacyQueue,
                        confirmedRevision,
                        local,
                    )
                    trace?.mark(PlaybackTimingStage.PUT_QUEUE_PENDING)
                    if (error is CancellationException) throw error
                }
            } else {
                // No separate legacy write is needed here, so any older pending payload is
                // dropped.
                pendingLegacyMirror = null
                trace?.mark(PlaybackTimingStage.PUT_QUEUE_OK)
            }
            return
        } catch (error: Throwable) {
            lastError = error
            // Only the first attempt of a non-transfer sync retries on this message, and every
            // other error is rethrown. Errors raised before the try, such as the ownership checks,
            // are never retried.
            if (error.message.orEmpty().contains("Estado atualizado em outro dispositivo", true)
                && attempt == 0 && expectedOwnerId == null) {
                return@repeat
            }
            throw error
        }
    }
    throw lastError ?: error("Falha ao sincronizar reprodução")
}
