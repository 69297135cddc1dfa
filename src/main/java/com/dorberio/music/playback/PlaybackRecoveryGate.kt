/*
 * Decides whether a playback failure on the selected key gets an automatic retry, allowing at most
 * two per selection. Selecting a different key bumps a generation and clears the retry state.
 * begin returns that generation when a retry is allowed and null otherwise, and markHealthy
 * records when playback recovered after the first retry, which gates the second. isCurrent lets
 * callers drop retry work that was started for an older selection or before invalidate.
 */
package com.dorberio.music.playback

class PlaybackRecoveryGate(
    private val nowMs: () -> Long = {
        System.nanoTime() / 1_000_000L
    },
) {
    // A null httpCode is never in this set, so failures without a status are never retried.
    private val eligible = setOf(401, 403, 404, 410, 502, 503)
    // Measured from the healthyAt timestamp, not from the first failure.
    private val cooldownMs = 60_000L
    private var selectedKey = ""
    private var selectedGeneration = 0L
    private var attemptCount = 0
    private var healthyAt: Long? = null
    private var firstFailureCode: Int? = null

    fun select(key: String): Long {
        if (selectedKey != key) {
            selectedKey = key
            // For example, select("a") gives 1, a repeated select("a") still gives 1, and
            // select("b") then gives 2.
            selectedGeneration += 1L
            attemptCount = 0
            healthyAt = null
            firstFailureCode = null
        }
        return selectedGeneration
    }

    fun markHealthy(key: String) {
        // Only the first healthy report after the first retry counts; later reports keep the
        // earlier timestamp.
        if (key == selectedKey && attemptCount == 1 && healthyAt == null) {
            healthyAt = nowMs()
        }
    }

    // The first eligible failure is always retried; a second retry needs healthy playback
    // since then, the cooldown to have passed, and neither failure to be 401/403.
    fun begin(key: String, httpCode: Int?, resolvable: Boolean): Long? {
        val generation = select(key)
        if (!resolvable || httpCode !in eligible) {
            return null
        }
        when (attemptCount) {
            0 -> {
                attemptCount = 1
                firstFailureCode = httpCode
                healthyAt = null
            }
            1 -> {
                val healthySince = healthyAt ?: return null
                if (firstFailureCode in setOf(401, 403) || httpCode in setOf(401, 403)) return null
                // With healthyAt at 10_000 ms, a failure at 69_999 ms is refused (59_999 <
                // 60_000), while one at 70_000 ms is retried.
                if (nowMs() - healthySince < cooldownMs) return null
                attemptCount = 2
                healthyAt = null
            }
            else -> return null
        }
        return generation
    }

    fun isCurrent(key: String, generation: Long): Boolean =
        key == selectedKey && generation == selectedGeneration

    fun invalidate() {
        selectedKey = ""
        // Bumping the generation makes every generation handed out earlier fail isCurrent.
        selectedGeneration += 1L
        attemptCount = 0
        healthyAt = null
        firstFailureCode = null
    }
}
