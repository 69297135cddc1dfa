/*
 * Turns a raw provider and track id into a WebTrackIdentity, checks playback URLs against one
 * fixed HTTPS host and path, and combines both checks into ownership decisions. Native playback
 * may own a web source only when the identity is valid and the URL matches. It gives playback up
 * to the web when it owns playback, the web is playing, and that check fails.
 */
package com.dorberio.music.playback

import java.net.URI

data class WebTrackIdentity(
    val provider: String,
    val trackId: String,
) {
    val mediaId: String get() = "$provider:$trackId"

    companion object {
        fun from(provider: String?, trackId: String?): WebTrackIdentity? {
            val normalizedProvider = provider?.trim().orEmpty()
            val normalizedTrackId = trackId?.trim().orEmpty()
            if (normalizedProvider != "youtube_music_experimental") return null
            // The id is checked after trimming and must be 6 to 64 letters, digits, underscores or
            // hyphens, so " abc_DEF1 " is accepted as "abc_DEF1".
            if (!normalizedTrackId.matches(Regex("^[A-Za-z0-9_-]{6,64}$"))) return null
            return WebTrackIdentity(normalizedProvider, normalizedTrackId)
        }
    }
}

// Only HTTPS URLs on the default port of the music host, under /api/, count as trusted.
fun isTrustedMusicStream(url: String): Boolean = try {
    val uri = URI(url)
    // URI.port is -1 only when the URL names no port, so even an explicit ":443" fails. A relative
    // URL has no scheme or host, and that comparison returns false.
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals("music.streaming.example", ignoreCase = true) &&
        uri.port == -1 &&
        uri.path.orEmpty().startsWith("/api/")
} catch (_: Throwable) {
    false
}

fun keepRenewedNativeSource(
    nativeOwner: Boolean,
    incomingId: String,
    activeId: String,
): Boolean = nativeOwner && incomingId.isNotBlank() && incomingId == activeId

fun canNativeOwnWebSource(identity: WebTrackIdentity?, playbackUrl: String): Boolean =
    identity != null && isTrustedMusicStream(playbackUrl)

fun shouldRelinquishNativeToWeb(
    nativeOwner: Boolean,
    webPlaying: Boolean,
    identity: WebTrackIdentity?,
    playbackUrl: String,
): Boolean = nativeOwner && webPlaying && !canNativeOwnWebSource(identity, playbackUrl)
