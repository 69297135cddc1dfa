/*
 * Replaces the local queue with the current Connect session's queue, playing from the given index
 * and copying the session's shuffle and repeat settings.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.State
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.ConnectSnapshot

suspend fun replaceConnectQueueFromSession(connect: State<ConnectSnapshot>, model: MainViewModel, index: Int) {
    // Does nothing when no session is present.
    val session = connect.value.session ?: return
    // Errors are shown through notify rather than thrown.
    runCatching {
        val queue = session.queue
        val shuffle = session.shuffle
        val repeatMode = session.repeatMode
        // The start position keeps its default value.
        model.replaceConnectQueue(queue, index, playing = true, shuffle = shuffle, repeatMode = repeatMode)
    }.onFailure { error -> model.notify(error.message) }
}
