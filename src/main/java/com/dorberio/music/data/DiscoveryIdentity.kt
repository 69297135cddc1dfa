/*
 * Decides whether a search result is the same song as a requested track by comparing normalized
 * titles and artists. It then uses that test to pick a playable search hit or to vet a
 * replacement.
 */
package com.dorberio.music.data

import java.text.Normalizer
import java.util.Locale

/**
 * Strips accents, lowercases, rewrites featuring, feat, ft and part as feat, and turns punctuation
 * into single spaces: Beyoncé ft. Jay-Z gives beyonce feat jay z.
 */
private fun identityWords(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "")
    .lowercase(Locale.ROOT)
    .replace(Regex("\\b(featuring|feat|ft|part)\\.?"), " feat ")
    .replace(Regex("[^a-z0-9]+"), " ")
    .trim()
    .replace(Regex("\\s+"), " ")

/**
 * Simon & Garfunkel - Topic and Simon and Garfunkel both reduce to simon garfunkel.
 */
private fun artistIdentity(value: String) = identityWords(value)
    .removeSuffix(" topic").removeSuffix(" vevo")
    .replace(Regex("\\b(and|e)\\b"), " ").trim().replace(Regex("\\s+"), " ")

private fun titleIdentity(value: String, artist: String): String {
    // The lazy match splits at the first separator, and the prefix is dropped only when it
    // normalizes to the given artist: with artist Adele, Adele - Hello (Official Video) yields
    // hello.
    val match = Regex("^\\s*(.+?)\\s*[-–—:|]\\s*(.+)\\s*$").matchEntire(value)
    val title = if (match == null || artistIdentity(match.groupValues[1]) != artistIdentity(artist))
        value else match.groupValues[2]
    val stripped = identityWords(title)
        .replace(Regex("\\b(official audio|official video|official music video|audio oficial|video oficial)\\b"), "")
        .trim().replace(Regex("\\s+"), " ")
    val byArtist = identityWords(artist)
    return if (byArtist.isNotBlank() && stripped.startsWith("$byArtist ")) stripped.removePrefix("$byArtist ") else stripped
}

fun sameDiscoveryIdentity(requested: Track, candidate: Track): Boolean {
    val title = titleIdentity(requested.title, requested.artist)
    val artist = artistIdentity(requested.artist)
    if (title.isBlank() || artist.isBlank()) return false
    // The candidate title is normalized against the requested artist, so its own artist prefix is
    // stripped the same way.
    if (titleIdentity(candidate.title, requested.artist) != title) return false
    val candidateArtist = artistIdentity(candidate.artist)
    if (candidateArtist == artist) return true
    // A candidate credited to A & B still matches Song feat. B by A, because a plus collaborator b
    // gives a b.
    val collaborator = title.substringAfter(" feat ", "")
    return collaborator.isNotBlank() && candidateArtist == artistIdentity("${requested.artist} $collaborator")
}

fun validatedDiscoveryAlternative(requested: Track, rejected: Track, candidate: Track?): Track? =
    candidate?.takeIf {
        // The candidate must differ from the rejected track in provider or id.
        it.isPlayableProviderTrack() && (it.provider != rejected.provider || it.id != rejected.id) &&
            sameDiscoveryIdentity(requested, it)
    }

/**
 * Track groups come before top and video groups; repeated provider:id pairs are dropped, and the
 * first playable match wins.
 */
fun chooseDiscoveryTrack(requested: Track, groups: SearchGroups): Track? =
    (groups.tracks.filter { it.type == "track" }.flatMap { it.tracks } +
        (groups.top + groups.videos).filter { it.type in listOf("track", "top", "video") }.flatMap { it.tracks })
        .asSequence().distinctBy { "${it.provider}:${it.id}" }
        .firstOrNull { it.isPlayableProviderTrack() && sameDiscoveryIdentity(requested, it) }
