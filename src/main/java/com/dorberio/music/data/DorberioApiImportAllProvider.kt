/*
 * Asks the server to queue an import of the whole library from an allowed provider and returns the
 * reported count, or 0 if it is absent.
 */
package com.dorberio.music.data

import org.json.JSONObject

suspend fun DorberioApi.importAllProvider(provider: String): Int {
    require(provider in setOf("google_youtube", "spotify"))
    val response = call(
        "music/import-jobs/library",
        "POST",
        JSONObject().put("provider", provider),
    )
    return response.optInt("count")
}
