/*
 * Lets only the newest prefetch of the next queue item count. begin returns a generation for a new
 * key, and cancel bumps it, so a late result that fails isCurrent can be dropped.
 */
package com.dorberio.music.playback

class OneAheadPrefetchGate {
    private var active: OneAheadPrefetchKey? = null
    private var generation = 0L

    fun cancel() {
        generation++
        active = null
    }

    fun begin(key: OneAheadPrefetchKey): Long? {
        // A repeated begin for the active key returns null and keeps the running prefetch.
        if (active == key) return null
        cancel()
        active = key
        return generation
    }

    fun isCurrent(key: OneAheadPrefetchKey, candidateGeneration: Long): Boolean {
        return generation == candidateGeneration && active == key
    }
}

/**
 * For example, current 2, next 3 and count 4 is usable, but next equal to current or outside the
 * range is not.
 */
fun oneAheadIndexIsUsable(currentIndex: Int, nextIndex: Int, count: Int): Boolean =
    currentIndex in 0 until count && nextIndex in 0 until count && nextIndex != currentIndex
