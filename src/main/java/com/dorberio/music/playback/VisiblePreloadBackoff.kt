/*
 * Tracks a failure count per key and the earliest time each key may be retried, with doubling
 * delays and a bound on how many keys are held. The preloader asks blocked before launching a job,
 * and reports failed or succeeded afterwards.
 */
package com.dorberio.music.playback

import java.util.LinkedHashMap

/**
 * Bounded failure suppression for visible opportunistic warms.
 */
class VisiblePreloadBackoff(
    private val initialDelayMs: Long = 30_000L,
    private val maxDelayMs: Long = 2 * 60 * 1000L,
    private val maxEntries: Int = 64,
) {
    private data class State(val nextAllowedMs: Long, val failures: Int)
    private val states = LinkedHashMap<String, State>()

    @Synchronized
    fun blocked(key: String, nowMs: Long): Boolean {
        val state = states[key] ?: return false
        return state.nextAllowedMs > nowMs
    }

    @Synchronized
    fun failed(key: String, nowMs: Long, identityMismatch: Boolean = false) {
        val failures = ((states[key]?.failures) ?: 0) + 1
        val clamped = failures.coerceAtMost(6)
        // The delay doubles from 30 s: one failure gives 30000 ms, two give 60000, three give
        // 120000, and later failures stay capped at 120000; a mismatch goes straight to the cap.
        val delay = if (identityMismatch) maxDelayMs else (initialDelayMs shl (clamped - 1)).coerceAtMost(maxDelayMs)
        // Removing first moves the key to the end, so eviction drops the least recently failed
        // key.
        states.remove(key)
        states[key] = State(nowMs + delay, clamped)
        while (states.size > maxEntries) states.remove(states.keys.first())
    }

    @Synchronized
    fun succeeded(key: String) {
        states.remove(key)
    }

    @Synchronized
    fun clear() {
        states.clear()
    }
}
