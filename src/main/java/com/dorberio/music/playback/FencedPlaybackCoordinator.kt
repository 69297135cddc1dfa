package com.dorberio.music.playback

/**
 * Runs operations on the playback looper only while their permit is still
 * current. Revoking advances the fence first and then runs a serialized stop
 * task; while a stop is pending, new operations are posted behind it.
 */
class FencedPlaybackCoordinator(
    private val fence: PlaybackOwnershipFence,
    private val isOnPlaybackLooper: () -> Boolean,
    private val postToPlaybackLooper: (() -> Unit) -> Unit,
    private val invalidatePending: () -> Unit,
    private val stopPlayer: () -> Unit,
    private val clearPlayer: () -> Unit,
) {
    private val schedulingLock = Any()
    private var pendingStops = 0

    fun commit(permit: PlaybackPermit?, operation: () -> Unit) {
        val run = run@{
            // The permit is checked when the operation runs, not when it is queued, so a revoke in
            // between drops it.
            if (!fence.isCurrent(permit)) return@run
            try {
                operation()
            } catch (e: Exception) {
                // A failing operation revokes the fence and stops playback instead of propagating.
                revokeAndStop()
            }
        }
        synchronized(schedulingLock) {
            // Inline only on the looper with no stop pending; otherwise it queues behind that
            // stop.
            if (isOnPlaybackLooper() && pendingStops == 0) run() else postToPlaybackLooper(run)
        }
    }

    fun revokeAndStop() {
        synchronized(schedulingLock) {
            // Advancing the fence first makes operations already posted stale before the stop
            // runs.
            runCatching { fence.revoke() }
            pendingStops += 1
            val run: () -> Unit = {
                try {
                    runCatching { invalidatePending() }
                    runCatching { stopPlayer() }
                    runCatching { clearPlayer() }
                } finally {
                    synchronized(schedulingLock) { pendingStops -= 1 }
                }
            }
            // Inline only when this is the sole pending stop, so it cannot overtake an earlier
            // posted one.
            if (isOnPlaybackLooper() && pendingStops == 1) run() else postToPlaybackLooper(run)
        }
    }
}
