package com.dorberio.music

class PlaybackTimingTrace(
    val traceId: Long,
    private val startedMs: Long,
    private val nowMs: () -> Long,
    private val emit: (PlaybackTimingMark) -> Unit = {},
) {
    // Elapsed time never goes below zero, and each mark is passed to emit before it is returned.
    fun mark(stage: PlaybackTimingStage): PlaybackTimingMark {
        return PlaybackTimingMark(
            traceId = traceId,
            stage = stage,
            elapsedMs = (nowMs() - startedMs).coerceAtLeast(0L),
        ).also(emit)
    }
}
