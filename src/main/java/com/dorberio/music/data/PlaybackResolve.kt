package com.dorberio.music.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The server answered the resolve without a playable URL; reason is its error code. */
class PlaybackResolveException(val reason: String) : IllegalStateException(reason)

/**
 * How a resolve may treat the session. A prefetch never logs in again, never refreshes the CSRF
 * token and never drops the session, so a speculative request cannot sign the user out.
 */
enum class ResolveRequestPolicy(
    val allowReauth: Boolean,
    val allowCsrfRefresh: Boolean,
    val preserveSessionOnAuthFailure: Boolean,
) {
    PREFETCH(allowReauth = false, allowCsrfRefresh = false, preserveSessionOnAuthFailure = true),
    PLAYBACK(allowReauth = true, allowCsrfRefresh = true, preserveSessionOnAuthFailure = false),
}

/**
 * Resolves [url] against [base], so a path such as "/api/stream.php?id=1" becomes an absolute URL
 * on the web app's host. Null when the result is not an http(s) URL.
 */
fun normalizePlaybackUrl(base: String, url: String): String? =
    base.toHttpUrlOrNull()?.resolve(url.trim())?.toString()

/**
 * Only a terminal resolve answer (the recording itself is unavailable) is worth a strict
 * discovery alternative; network, auth and HTTP failures are not.
 */
fun retryStrictDiscoveryFor(failure: Exception): Boolean = failure is PlaybackResolveException
