/*
 * Immutable snapshot of device-reported playback state; defaults mean idle at position zero with
 * volume 10.
 */
package com.dorberio.music.data

data class ConnectReported(
    val trackId: String = "",
    val state: String = "idle",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val volume: Int = 10,
    val reportedAt: String = "",
    val reportNonce: String = "",
)
