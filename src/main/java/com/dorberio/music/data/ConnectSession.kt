/*
 * Immutable session state pairing a target device with a queue and playback settings.
 */
package com.dorberio.music.data

data class ConnectSession(
    val targetDeviceId: String,
    val revision: Long = 0,
    val queue: List<Track> = emptyList(),
    val queueIndex: Int = -1,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playing: Boolean = false,
    val shuffle: Boolean = false,
    val repeatMode: String = "off",
    val volume: Int = 10,
    val sourceContext: String = "",
) {
    /**
     * Null when queueIndex is -1 (the default) or otherwise outside the queue.
     */
    val current: Track? get() = queue.getOrNull(queueIndex)
}
