/*
 * Loads the given provider's playlists into items, or the failure message into error, then clears
 * busy.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import com.dorberio.music.MainViewModel
import org.json.JSONArray

internal suspend fun importPlaylistProviderLoad(
    vm: MainViewModel,
    provider: String,
    items: MutableState<JSONArray?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching { vm.api.providerPlaylists(provider) }
        .onSuccess { items.value = it }
        .onFailure { error.value = it.message }
    // Cleared after both success and failure.
    busy.value = false
}
