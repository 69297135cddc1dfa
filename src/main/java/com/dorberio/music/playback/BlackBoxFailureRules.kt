/*
 * Maps HTTP statuses to short reason labels and tests position samples and buffering waits against
 * fixed thresholds.
 */
package com.dorberio.music.playback

object BlackBoxFailureRules {
    const val BUFFER_TIMEOUT_MS = 8_000L

    fun httpReason(httpStatus: Int?): String = when (httpStatus) {
        401 -> "auth"
        403 -> "forbidden"
        404 -> "not_found"
        410 -> "expired"
        429 -> "rate_limited"
        500, 502, 503, 504 -> "server_error"
        else -> "unknown"
    }

    // Less than 1.5 s of forward movement since the previous sample counts as no progress.
    fun hasNoProgress(previousMs: Long, currentMs: Long): Boolean =
        previousMs >= 0 &&
            currentMs >= previousMs &&
            currentMs - previousMs < 1_500

    /**
     * All three conditions must hold, so a wait of 7999 ms while playback is wanted and buffering
     * still returns false.
     */
    fun isBufferStall(waitMs: Long, wantsPlay: Boolean, buffering: Boolean): Boolean =
        wantsPlay && buffering && waitMs >= BUFFER_TIMEOUT_MS
}
