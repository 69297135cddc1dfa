package com.dorberio.music.data

/**
 * Blank ids are skipped, and the first item for each provider and id is kept in input order.
 */
fun distinctCollections(vararg groups: List<CollectionItem>): List<CollectionItem> =
    groups.asSequence().flatMap { it.asSequence() }.filter { it.id.isNotBlank() }
        .distinctBy { "${it.provider}:${it.id}" }.toList()

/**
 * Ids must be 6 to 64 letters, digits, underscores or hyphens.
 */
fun Track.isPlayableProviderTrack() =
    provider == "youtube_music_experimental" && Regex("^[A-Za-z0-9_-]{6,64}$").matches(id)

/** The same test, for callers that pass the track or read it as a property. */
@JvmName("isPlayableProviderTrackOf")
fun isPlayableProviderTrack(track: Track): Boolean = track.isPlayableProviderTrack()

val Track.isPlayableProviderTrack: Boolean
    @JvmName("playableProviderTrack") get() = isPlayableProviderTrack()
