/*
 * Asks the API to queue every playlist of one provider, then reports the queued count and reloads
 * the account and job lists, or shows the failure message; the busy flag is cleared after either
 * outcome.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun runImportAllProvider(
    scope: CoroutineScope,
    vm: MainViewModel,
    provider: String,
    errorState: MutableState<String?>,
    accountsState: MutableState<JSONObject?>,
    jobsState: MutableState<JSONObject?>,
    busyState: MutableState<Boolean>,
) {
    val result = runCatching { vm.api.importAllProvider(provider) }
    result.onSuccess { count ->
        setImportError(errorState, "$count playlists adicionadas à fila")
        refreshImportPlaylists(scope, vm, accountsState, errorState, jobsState)
    }
    result.exceptionOrNull()?.let { setImportError(errorState, it.message) }
    setImportBusy(busyState, false)
}
