/*
 * Session is one of four states; SignedIn carries Bootstrap data, and Failed carries an error
 * message.
 */
package com.dorberio.music.data

sealed interface SessionState {
    data object Loading : SessionState
    data object SignedOut : SessionState
    data class SignedIn(val data: Bootstrap) : SessionState
    data class Failed(val message: String) : SessionState
}
