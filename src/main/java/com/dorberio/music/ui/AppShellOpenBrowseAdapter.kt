/*
 * Packs the browse screen's state holders, coroutine scope and view model into an object usable
 * wherever a callback taking three strings is expected. Every holder is fixed at construction and
 * passed by reference, so any change appShellOpenBrowse makes to them reaches the same states the
 * creator holds.
 */
package com.dorberio.music.ui

import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Function reference that forwards a browse request to AppShell's openBrowse with the captured state.
internal class AppShellOpenBrowseAdapter(
    private val scope: CoroutineScope,
    private val browseTitle: androidx.compose.runtime.MutableState<String>,
    private val browseKind: androidx.compose.runtime.MutableState<String>,
    private val browseParams: androidx.compose.runtime.MutableState<String>,
    private val browseSections: androidx.compose.runtime.MutableState<List<com.dorberio.music.data.HomeSection>>,
    private val browseError: androidx.compose.runtime.MutableState<String?>,
    private val browseLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val vm: MainViewModel,
) : (String, String, String) -> Unit {
    /**
     * The three arguments are all String, so callers must keep the order title, kind, params; a
     * swap still compiles.
     */
    override fun invoke(title: String, kind: String, params: String) {
        // The per-call strings go after the captured state, matching appShellOpenBrowse's
        // parameter order.
        appShellOpenBrowse(scope, browseTitle, browseKind, browseParams, browseSections, browseError, browseLoading, vm, title, kind, params)
    }
}
