/*
 * Writes playback events to the Android info log, one space-separated key=value line per call,
 * stamped with elapsed realtime since boot.
 */
package com.dorberio.music

import android.os.SystemClock
import android.util.Log
import com.dorberio.music.playback.WebPlaybackBridge
import com.dorberio.music.playback.safePlaybackLogId

object PlaybackLog {
    private const val TAG = "DorberioPlayback"

    /**
     * mediaId defaults to the bridge's current state, read fresh at each call, and always goes
     * through safePlaybackLogId before it is written.
     */
    fun event(
        name: String,
        mediaId: String = WebPlaybackBridge.state.mediaId,
        source: String = "web",
        positionMs: Long? = null,
        details: String = "",
    ) {
        Log.i(
            TAG,
            buildString {
                append("event=")
                append(name)
                append(" tsElapsedMs=")
                append(SystemClock.elapsedRealtime())
                append(" mediaId=")
                append(safePlaybackLogId(mediaId))
                append(" identity=")
                append(source)
                append(" positionMs=")
                // A missing position is logged as -1.
                append(positionMs ?: -1)
                append(" detail=")
                append(details)
            },
        )
    }
}
