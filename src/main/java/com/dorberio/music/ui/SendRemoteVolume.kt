package com.dorberio.music.ui

import androidx.compose.runtime.MutableFloatState
import com.dorberio.music.MainViewModel

/**
 * The volume is truncated to Int. Any failure is passed to notify rather than thrown.
 */
private suspend fun sendRemoteVolume(model: MainViewModel, state: MutableFloatState) {
	runCatching {
		model.connectCommand(
			command = "volume",
			value = state.floatValue.toInt()
		)
	}.onFailure {
		model.notify(it.message)
	}
}
