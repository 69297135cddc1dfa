/*
 * Starts importing the trimmed playlist URL. On success it stores the started job, refreshes the
 * view model and reloads the import lists; otherwise it records the failure message.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun importPlaylistStart(
    scope: CoroutineScope,
    vm: MainViewModel,
    url: MutableState<String>,
    job: MutableState<JSONObject?>,
    accounts: MutableState<JSONObject?>,
    error: MutableState<String?>,
    jobs: MutableState<JSONObject?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        vm.api.startPlaylistImport(url.value.trim())
    }.onSuccess { started: JSONObject ->
        job.value = started
        vm.refresh()
        refreshImportPlaylists(scope, vm, accounts, error, jobs)
    }.onFailure { error.value = it.message }
    // Runs after either outcome of the start call.
    busy.value = false
}
