/*
 * Posts one playback command for a Connect device and returns the session from the reply, throwing
 * when the reply has no parsable session.
 */
package com.dorberio.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun DorberioApi.connectCommand(
    deviceId: String,
    command: String,
    positionMs: Long?,
    volume: Int?
): ConnectSession = withContext(Dispatchers.IO) {
    val body = JSONObject().put("device_id", deviceId).put("command", command)
    // Optional fields are sent only when given and are clamped, so a position of -500 goes out as
    // 0 and a volume of 130 as 100.
    positionMs?.let { body.put("position_ms", it.coerceAtLeast(0)) }
    volume?.let { body.put("volume", it.coerceIn(0, 100)) }
    val root = connectCall("command", "POST", body)
    parseConnectSession(root.optJSONObject("session"))
        ?: error("Sess\u00e3o Connect indispon\u00edvel")
}
