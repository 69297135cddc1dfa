package com.dorberio.music

data class PlaybackTimingMark(
    val traceId: Long,
    val stage: PlaybackTimingStage,
    val elapsedMs: Long,
    /** False for a stage reached before the server confirmed the state. */
    val persisted: Boolean = true,
) {
    /**
     * Clamps again so a mark built directly with a negative time still logs zero.
     */
    fun toSanitizedLogLine(): String =
        "trace=$traceId stage=${stage.wireName} elapsedMs=${elapsedMs.coerceAtLeast(0)}"
}
