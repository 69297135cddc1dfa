/*
 * Turns a home JSON payload into deduplicated sections and chooses between the initial and
 * refreshed lists.
 */
package com.dorberio.music.data

import org.json.JSONArray
import org.json.JSONObject

fun canonicalHomeSections(payload: JSONObject, parseItems: (JSONArray) -> List<CollectionItem>?): List<HomeSection> {
    // Reads a nested home object or the payload itself; sections is preferred over collections,
    // and if neither exists the result is empty.
    val home = payload.optJSONObject("home") ?: payload
    val array = home.optJSONArray("sections") ?: home.optJSONArray("collections") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val section = array.optJSONObject(index) ?: return@mapNotNull null
        val items = section.optJSONArray("items")?.let(parseItems).orEmpty()
        if (items.isEmpty()) return@mapNotNull null
        HomeSection(
            title = section.optString("title"),
            items = items,
            note = section.optString("note"),
            key = section.optString("key"),
            scope = section.optString("scope")
        )
    }.distinctBy { it.identity }
}

/**
 * Only a null refresh falls back; an empty refresh list replaces the initial one.
 */
fun refreshedHome(initial: List<HomeSection>, refresh: List<HomeSection>?): List<HomeSection> = refresh ?: initial
