/*
 * Hands out timing traces whose clocks start at the current elapsed realtime. Ids count up from 1
 * and wrap from Long.MAX_VALUE back to 1, so 0 is never issued.
 */
package com.dorberio.music

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

object PlaybackTiming {
    private val sequence = AtomicLong()

    fun start(emit: (PlaybackTimingMark) -> Unit = {}): PlaybackTimingTrace = PlaybackTimingTrace(
        traceId = sequence.updateAndGet { current -> if (current == Long.MAX_VALUE) 1L else current + 1L },
        startedMs = SystemClock.elapsedRealtime(),
        nowMs = SystemClock::elapsedRealtime,
        emit = emit,
    )
}
