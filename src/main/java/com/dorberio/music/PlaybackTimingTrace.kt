package com.dorberio.music

class PlaybackTimingTrace(
    val traceId: Long,
    private val startedMs: Long,
    private val nowMs: () -> Long,
    private val emit: (PlaybackTimingMark) -> Unit = {},
) {
    /**
     * Set by whoever runs the active attempt: each HTTP call of the attempt hands over its thread
     * and cancel action here.
     */
    @Volatile
    var onActiveAttemptHttpCall: ((Thread, () -> Unit) -> Unit)? = null

    /** Round trip of the client's state read in ms; -1 until one is measured. */
    @Volatile
    var clientRttMs: Long = -1L
        private set

    @Volatile
    var conflictRetries: Int = 0
        private set

    @Volatile
    var conflictRetryDelayMs: Long = 0L
        private set

    // Elapsed time never goes below zero, and each mark is passed to emit before it is returned.
    // A mark for an earlier moment (atNanos, from System.nanoTime) is dated back by the time since.
    fun mark(stage: PlaybackTimingStage, atNanos: Long? = null, persisted: Boolean = true): PlaybackTimingMark {
        val backdateMs = atNanos?.let { (System.nanoTime() - it) / 1_000_000L } ?: 0L
        return PlaybackTimingMark(
            traceId = traceId,
            stage = stage,
            elapsedMs = (nowMs() - startedMs - backdateMs).coerceAtLeast(0L),
            persisted = persisted,
        ).also(emit)
    }

    fun markNow(stage: PlaybackTimingStage, persisted: Boolean = true): PlaybackTimingMark =
        mark(stage, persisted = persisted)

    fun recordClientRttIfMeasured(elapsedNanos: Long) {
        if (elapsedNanos > 0L) clientRttMs = elapsedNanos / 1_000_000L
    }

    @Synchronized
    fun addConflictRetries(count: Int, delayMs: Long) {
        conflictRetries += count
        conflictRetryDelayMs += delayMs
    }
}
