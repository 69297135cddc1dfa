/*
 * Keeps one random UUID string for the current attempt. start replaces it and current reads it.
 */
package com.dorberio.music.data

import java.util.UUID

object BlackBoxTrace {
    @Volatile
    private var attempt = UUID.randomUUID().toString()

    fun current(): String = attempt

    fun start(): String {
        attempt = UUID.randomUUID().toString()
        return attempt
    }
}
