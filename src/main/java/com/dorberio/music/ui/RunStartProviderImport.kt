/*
 * Starts an import of one item from the selected provider, stores the returned job, refreshes the
 * view model and the import lists, or shows the failure message, then clears the busy flag.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun runStartProviderImport(
    scope: CoroutineScope,
    vm: MainViewModel,
    id: String?,
    selectedProviderState: MutableState<String?>,
    jobState: MutableState<JSONObject?>,
    accountsState: MutableState<JSONObject?>,
    errorState: MutableState<String?>,
    jobsState: MutableState<JSONObject?>,
    busyState: MutableState<Boolean>,
) {
    val result = runCatching {
        // A null provider or id throws here inside runCatching, so it reaches the error state
        // instead of crashing.
        val selected = selectedProvider(selectedProviderState)!!
        vm.api.startProviderImport(selected, id!!)
    }
    result.onSuccess { job ->
        setImportJob(jobState, job)
        vm.refresh()
        refreshImportPlaylists(scope, vm, accountsState, errorState, jobsState)
    }
    result.exceptionOrNull()?.let { setImportError(errorState, it.message) }
    setImportBusy(busyState, false)
}
