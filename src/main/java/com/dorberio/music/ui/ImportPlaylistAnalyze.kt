/*
 * Sends the trimmed playlist URL to the API for analysis and stores the result as the preview or
 * the failure message as the error, then clears busy.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun importPlaylistAnalyze(
    vm: MainViewModel,
    url: MutableState<String>,
    previewState: MutableState<JSONObject?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        previewState.value = vm.api.analyzePlaylist(url.value.trim())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Não foi possível analisar a playlist"
    }
    busy.value = false
}
