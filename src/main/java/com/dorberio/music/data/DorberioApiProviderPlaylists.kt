/*
 * Fetches the playlists of an allowed provider and returns an empty array when the response has no
 * items.
 */
package com.dorberio.music.data

import java.net.URLEncoder
import org.json.JSONArray

suspend fun DorberioApi.providerPlaylists(provider: String): JSONArray {
    require(provider in setOf("google_youtube", "spotify"))
    return call("imports/providers&provider=${URLEncoder.encode(provider, "UTF-8")}").optJSONArray("items") ?: JSONArray()
}
