/*
 * Represents a search as not started, loading, holding grouped results, or failed with a message.
 */
package com.dorberio.music.data

sealed interface SearchState {
    data object Initial : SearchState
    data object Loading : SearchState
    data class Content(val groups: SearchGroups) : SearchState
    data class Failed(val message: String) : SearchState
}
