/*
 * Loads a browse catalog for one of three kinds and turns its sections into titled track shelves,
 * dropping sections that are empty or filtered out by title.
 */
package com.dorberio.music.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DorberioApi.browse(kind: String, params: String): List<HomeSection> = withContext(Dispatchers.IO) {
    require(kind in setOf("charts", "explore", "category"))
    // Only the category kind carries params, which are URL-encoded onto the path; for example the
    // params "a b" become category&params=a+b.
    val path = if (kind == "category") {
        "category&params=" + URLEncoder.encode(params, "UTF-8")
    } else {
        kind
    }
    val root = call(path)
    // Sections are read from a nested catalog object when the reply has one, otherwise from the
    // root itself.
    val catalog = root.optJSONObject("catalog") ?: root
    val sections = catalog.optJSONArray("sections")
    val parsedSections = buildList {
        // A missing sections array gives zero iterations and an empty result, and entries that are
        // not objects are skipped.
        for (index in 0 until (sections?.length() ?: 0)) {
            val section = sections?.optJSONObject(index) ?: continue
            val items = parseItems(section.optJSONArray("items"), "track")
            val title = section.optString("title")
            // Sections that are not useful as track shelves are skipped
            val hidden = title.contains("Paradas de v\u00eddeos", true) ||
                title.equals("G\u00eaneros", true) ||
                title.contains("YouTube Music", true) ||
                title.contains("web_remix", true)
            if (items.isNotEmpty() && !hidden) {
                add(HomeSection(title, items))
            }
        }
    }
    parsedSections
}
