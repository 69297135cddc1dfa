package com.dorberio.music.playback

/** Contador de generación para invalidar solicitudes obsoletas. */
class WebPlaybackGeneration {
    private var value: Long = 0L

    @Synchronized
    fun advance(): Long {
        // Al llegar al máximo vuelve a empezar en 1.
        value = if (value != Long.MAX_VALUE) value + 1L else 1L
        return value
    }

    @Synchronized
    fun current(): Long = value

    @Synchronized
    fun isCurrent(candidate: Long): Boolean = candidate == value
}
