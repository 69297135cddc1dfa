/*
 * Holds the latest SoundEffectStatus in a process-wide StateFlow. publish replaces that status,
 * and collectors see only the newest value, with repeated equal values skipped.
 */
package com.dorberio.music.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SoundEffectDiagnostics {
    private val mutable = MutableStateFlow(SoundEffectStatus())
    val status: StateFlow<SoundEffectStatus> = mutable.asStateFlow()

    fun publish(value: SoundEffectStatus) {
        mutable.value = value
    }
}
