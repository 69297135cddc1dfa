/*
 * Captures the coroutine scope, the view model and five state holders, so a station can be tuned
 * through a plain callable that forwards to the top-level tuneRadio function.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.session.MediaController
import com.dorberio.music.MainViewModel
import com.dorberio.music.radio.RadioStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Function reference to AppShell's tuneRadio, bound to the shell's state.
internal class AppShellTuneRadio(
    private val scope: CoroutineScope,
    private val radioNotice: MutableState<String?>,
    private val latestController: State<MediaController?>,
    private val playbackJob: MutableState<Job?>,
    private val radioTuneJob: MutableState<Job?>,
    private val vm: MainViewModel,
    private val expanded: MutableState<Boolean>,
) : (RadioStation) -> Unit {
    /**
     * playbackJob and radioTuneJob both hold Job? state, so their order here must match
     * tuneRadio's parameters. A swap would still compile.
     */
    override fun invoke(station: RadioStation) = tuneRadio(scope, radioNotice, latestController, playbackJob, radioTuneJob, vm, expanded, station)
}
