/*
 * Builds and parses opaque queue URIs that carry a provider:id identity as unpadded URL-safe
 * Base64, and compares a requested track with a queued one. identityOf returns a string only when
 * forIdentity would encode it back to exactly the same URI.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.isPlayableProviderTrack
import java.net.URI
import java.util.Base64

object DeferredTrackSource {
    private const val SCHEME = "dorberio-queued"
    private const val HOST = "music"

    fun forIdentity(provider: String, id: String): String {
        require(provider.isNotBlank() && id.isNotBlank() &&
            provider.length <= 128 && id.length <= 512)
        val raw = "$provider:$id"
        val encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(raw.toByteArray(Charsets.UTF_8))
        return "$SCHEME://$HOST/$encoded"
    }

    fun identityOf(uri: String): String? = runCatching {
        val parsed = URI(uri)
        if (parsed.scheme != SCHEME || parsed.host != HOST ||
            parsed.rawQuery != null || parsed.rawFragment != null) return null
        val encoded = parsed.path.removePrefix("/")
        // Rejects paths longer than 900 characters or with characters outside the URL-safe
        // alphabet before any decoding.
        if (encoded.isEmpty() || encoded.length > 900 ||
            !encoded.matches(Regex("[A-Za-z0-9_-]+"))) return null
        val decoded = String(Base64.getUrlDecoder().decode(encoded), Charsets.UTF_8)
        val parts = decoded.split(":", limit = 2)
        if (parts.size != 2 || parts.any { it.isBlank() }) return null
        // Only accept the canonical encoding of the decoded identity.
        if (forIdentity(parts[0], parts[1]) != uri) return null
        decoded
    }.getOrNull()
}

/**
 * Durations are compared only when both are positive, so zero or a negative value on either side
 * matches any duration.
 */
fun samePreparedTrack(requested: Track, queued: Track): Boolean =
    requested.isPlayableProviderTrack() && queued.isPlayableProviderTrack() &&
        requested.provider == queued.provider && requested.id == queued.id &&
        requested.title.trim() == queued.title.trim() &&
        requested.artist.trim() == queued.artist.trim() &&
        requested.album.trim() == queued.album.trim() &&
        (requested.duration <= 0 || queued.duration <= 0 || requested.duration == queued.duration)
