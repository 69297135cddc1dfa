/*
 * Appends tracks to the queue on the active Connect device and returns the updated session,
 * throwing if the reply has none.
 */
package com.dorberio.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DorberioApi.connectExtend(tracks: List<Track>): ConnectSession = withContext(Dispatchers.IO) {
    // With nothing to append, no extend request is made, and the current session is read from the
    // devices snapshot instead.
    if (tracks.isEmpty()) {
        return@withContext parseConnectSnapshot(connectCall("devices")).session
            ?: error("Sessao Connect indisponivel")
    }
    // Throws when no device is active, before any request body is built.
    val activeDeviceId = connectDevices().activeDeviceId
        ?: error("Nenhum dispositivo Connect ativo")
    val body = JSONObject().put("device_id", activeDeviceId)
    body.put("tracks", JSONArray().apply { tracks.forEach { put(trackJson(it)) } })
    val root = connectCall("extend", "POST", body)
    parseConnectSession(root.optJSONObject("session")) ?: error("Sessao Connect indisponivel")
}
