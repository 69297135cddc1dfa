/*
 * Replaces the whole queue on a Connect device with the given tracks and playback state, returning
 * the resulting session or throwing if none comes back.
 */
package com.dorberio.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DorberioApi.connectReplace(
    queue: List<Track>,
    deviceId: String,
    queueIndex: Int,
    positionMs: Long,
    playing: Boolean,
    shuffle: Boolean,
    repeatMode: String,
    volume: Int?
): ConnectSession = withContext(Dispatchers.IO) {
    // The index clamp below needs a lastIndex of at least 0, so an empty queue is rejected here
    // first.
    require(queue.isNotEmpty()) { "Fila vazia" }
    // Index and position are clamped: with three tracks an index of 7 becomes 2, and a position of
    // -1 becomes 0.
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("queue", JSONArray().apply { queue.forEach { put(trackJson(it)) } })
        .put("queue_index", queueIndex.coerceIn(0, queue.lastIndex))
        .put("position_ms", positionMs.coerceAtLeast(0))
        .put("is_playing", playing)
        .put("source_context", "Android")
        .put("shuffle", shuffle)
        .put("repeat_mode", repeatMode)
    // Volume is sent only when given, limited to 0..100.
    volume?.let { body.put("volume", it.coerceIn(0, 100)) }
    val root = connectCall("replace", "POST", body)
    parseConnectSession(root.optJSONObject("session"))
        ?: error("Sess\u00e3o Connect indispon\u00edvel")
}
