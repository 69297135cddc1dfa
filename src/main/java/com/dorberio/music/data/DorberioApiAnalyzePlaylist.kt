package com.dorberio.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun DorberioApi.analyzePlaylist(url: String): JSONObject = withContext(Dispatchers.IO) {
    // Only HTTPS links are accepted; anything else fails before any request is sent.
    require(url.startsWith("https://")) { "Cole um link HTTPS de playlist" }
    call(
        "imports/analyze",
        "POST",
        JSONObject().put("url", url)
    )
}
