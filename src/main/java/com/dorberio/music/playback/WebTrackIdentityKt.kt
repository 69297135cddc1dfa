@file:JvmName("WebTrackIdentityKt")

package com.dorberio.music.playback

import java.net.URI

// Only HTTPS URLs on the default port of the music host, under /api/, count as trusted.
fun isTrustedMusicStream(url: String): Boolean = try {
    val uri = URI(url)
    // Port -1 means none is written; an explicit :443 fails.
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals("music.streaming.example", ignoreCase = true) &&
        uri.port == -1 &&
        uri.path.orEmpty().startsWith("/api/")
} catch (_: Throwable) {
    // Unparseable URLs return false.
    false
}

fun keepRenewedNativeSource(
    nativeOwner: Boolean,
    incomingId: String,
    activeId: String,
): Boolean = nativeOwner && incomingId.isNotBlank() && incomingId == activeId

fun canNativeOwnWebSource(identity: WebTrackIdentity?, playbackUrl: String): Boolean =
    identity != null && isTrustedMusicStream(playbackUrl)

/**
 * True only if native owns playback, web is playing, and native cannot own this source.
 */
fun shouldRelinquishNativeToWeb(
    nativeOwner: Boolean,
    webPlaying: Boolean,
    identity: WebTrackIdentity?,
    playbackUrl: String,
): Boolean = nativeOwner && webPlaying && !canNativeOwnWebSource(identity, playbackUrl)
