/*
 * Holds one current playback permit behind a lock. Each claim or revoke raises the generation;
 * claim replaces the current permit, and revoke clears it.
 */
package com.dorberio.music.playback

class PlaybackOwnershipFence {
    private var generation = 0L
    private var current: PlaybackPermit? = null

    @Synchronized
    fun claim(owner: String): PlaybackPermit {
        require(owner.isNotBlank())
        generation = nextGeneration(generation)
        return PlaybackPermit(owner, generation).also { current = it }
    }

    @Synchronized
    fun revoke(invalidate: () -> Unit = {}) {
        generation = nextGeneration(generation)
        current = null
        // The callback runs after the permit is cleared and while the lock is still held, so other
        // fence calls wait for it.
        invalidate()
    }

    @Synchronized
    fun isCurrent(permit: PlaybackPermit?): Boolean = permit != null && current == permit

    @Synchronized
    fun currentPermit(): PlaybackPermit? = current

    private fun nextGeneration(value: Long): Long {
        // Fails instead of overflowing into negative generations.
        check(value < Long.MAX_VALUE) { "playback generation exhausted" }
        return value + 1
    }
}
