/*
 * Takes over radio playback for the local device. It reads the current playback revision and posts
 * a takeover request that carries it. It succeeds only if the returned state names this device, a
 * higher revision and the Android Radio source.
 */
package com.dorberio.music.radio

import com.dorberio.music.data.DorberioApi
import org.json.JSONObject

/**
 * Claims radio playback for this device and reports whether the server confirmed the takeover.
 */
internal object RadioOwnershipClaim {
    suspend fun acquire(api: DorberioApi): Boolean {
        val current = api.mutate("playback/state", "GET").optJSONObject("state")
        // A missing state or revision counts as revision 0.
        val revision = current?.optLong("revision", 0L) ?: 0L
        require(revision >= 0) { "Revisão de reprodução inválida" }
        val deviceId = api.localDeviceId()
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("revision", revision)
            .put("takeover", true)
        val result = api.mutate("playback/radio", "POST", body)
        val state = result.optJSONObject("state") ?: return false
        // With revision 4 read, the reply must carry 5 or more; a reply without a revision reads
        // as -1 and fails.
        return state.optString("active_device_id") == deviceId &&
            state.optLong("revision", -1) > revision &&
            state.optString("source_context") == "Android Radio"
    }
}
