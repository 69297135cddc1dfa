package com.dorberio.music.ui

import androidx.compose.runtime.MutableFloatState
import com.dorberio.music.MainViewModel

internal suspend fun sendRemoteVolume(model: MainViewModel, remoteVolume: MutableFloatState) {
    runCatching {
        // toInt truncates toward zero, so a slider value of 42.9 sends 42.
        model.connectCommand("volume", volume = remoteVolume.floatValue.toInt())
    }.onFailure { model.notify(it.message) }
}
