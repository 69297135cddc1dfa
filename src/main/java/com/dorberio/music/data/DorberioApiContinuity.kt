/*
 * Picks follow-on tracks for a seed by trying sources in order and returning the first batch that
 * still has usable tracks after excluding the existing list. A failed request counts as an empty
 * batch rather than throwing.
 */
package com.dorberio.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DorberioApi.continuity(
    existing: List<Track>,
    seed: Track,
    limit: Int
): List<Track> = withContext(Dispatchers.IO) {
    // Tracks are keyed by provider and id together, so the same id from two providers stays
    // distinct.
    val known = existing.mapTo(mutableSetOf()) { "${it.provider}:${it.id}" }
    // Drops blank entries and repeats, then caps the count to 1..20, so a limit of 0 still allows
    // one track and 50 allows twenty.
    fun usable(tracks: List<Track>): List<Track> = tracks
        .asSequence()
        .filter { it.id.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { "${it.provider}:${it.id}" }
        .filterNot { "${it.provider}:${it.id}" in known }
        .take(limit.coerceIn(1, 20))
        .toList()

    // Video-style ids try radio, then related, before general recommendations
    if (seed.id.matches(Regex("^[A-Za-z0-9_-]{11}$"))) {
        usable(runCatching {
            parseTracks(call("radio/${seed.id}").optJSONArray("items"))
        }.getOrDefault(emptyList())).takeIf { it.isNotEmpty() }?.let { return@withContext it }
        usable(runCatching {
            parseTracks(call("related/${seed.id}").optJSONArray("items"))
        }.getOrDefault(emptyList())).takeIf { it.isNotEmpty() }?.let { return@withContext it }
    }
    // Last source for every seed, returned even when it is empty.
    usable(runCatching {
        parseTracks(call("recommendations&limit=40").optJSONArray("items"))
    }.getOrDefault(emptyList()))
}
