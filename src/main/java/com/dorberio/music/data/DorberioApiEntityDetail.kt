/*
 * Loads one entity by type and id and builds an EntityDetail from the returned object: the base
 * item with its tracks, titled sections and a bio.
 */
package com.dorberio.music.data

import java.net.URLEncoder
import org.json.JSONObject

suspend fun DorberioApi.entity(type: String, id: String): EntityDetail {
    // Unmapped types are used as the path itself. For example, type "mix" with id "a b" gives
    // "catalog-playlists/a+b".
    val endpoint = when (type) {
        "artist" -> "artists"
        "album" -> "albums"
        "playlist" -> "catalog-playlists"
        "mix" -> "catalog-playlists"
        "user-playlist" -> "playlists"
        else -> type
    } + "/" + URLEncoder.encode(id, "UTF-8")
    val response = call(endpoint)
    val json = response.optJSONObject(if (type == "user-playlist") "playlist" else "item") ?: JSONObject()
    val tracks = parseTracks(json.optJSONArray("tracks") ?: json.optJSONArray("items"))
    val base = item(json, type).copy(tracks = tracks)
    // Sections keep the order albums, singles, related, and absent or empty arrays are dropped.
    val sections = listOf(
        "albums" to "Discografia",
        "singles" to "Singles",
        "related" to "Relacionados",
    ).mapNotNull { (key, title) ->
        json.optJSONArray(key)?.let { array -> HomeSection(title, parseItems(array, key)) }
    }.filter { it.items.isNotEmpty() }
    val bio = json.optString("bio", json.optString("description"))
    return EntityDetail(base, tracks, sections, bio)
}
