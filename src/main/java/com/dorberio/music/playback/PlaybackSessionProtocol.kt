/*
 * Defines four custom session action strings and two bundle extra keys. It also builds one
 * SessionCommand with empty extras for each action, in the order CLAIM, SET_SYNTHETIC, PLAY, STOP.
 */
package com.dorberio.music.playback

import android.os.Bundle

import androidx.media3.session.SessionCommand

object PlaybackSessionProtocol {
    const val CLAIM = "com.dorberio.music.val31.CLAIM"
    const val SET_SYNTHETIC = "com.dorberio.music.val31.SET_SYNTHETIC"
    const val PLAY = "com.dorberio.music.val31.PLAY"
    const val STOP = "com.dorberio.music.val31.STOP"
    const val EXTRA_OWNER_NONCE = "owner_nonce"
    const val EXTRA_GENERATION = "generation"

    val commands = listOf(CLAIM, SET_SYNTHETIC, PLAY, STOP).map {
        SessionCommand(it, Bundle.EMPTY)
    }
}
