/*
 * Maps a stream-renew error to a failure code, or to null.
 */
package com.dorberio.music.playback

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

/**
 * TimeoutCancellationException is a CancellationException, so it must be matched first.
 */
internal fun streamRenewFailureCode(error: Throwable): String? = when (error) {
    is TimeoutCancellationException -> "resolve_timeout"
    is CancellationException -> null
    else -> "resolve_unavailable"
}
