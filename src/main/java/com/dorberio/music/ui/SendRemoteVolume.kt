/*
 * Sends the state's volume, truncated to Int, as a remote command and reports any failure message
 * through notify.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableFloatState
import com.dorberio.music.MainViewModel

internal suspend fun sendRemoteVolume(model: MainViewModel, state: MutableFloatState) {
	runCatching {
		model.connectCommand(
			command = "volume",
			volume = state.floatValue.toInt()
		)
	}.onFailure {
		model.notify(it.message)
	}
}
