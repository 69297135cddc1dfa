/*
 * Binds fourteen captured values into a one-argument callable. Each call forwards them to the
 * top-level select function in constructor order, with the chosen item appended last. The state
 * holders go over as objects rather than their contents, so select sees their values at call time
 * and can update the mutable ones.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.session.MediaController
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.ConnectSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Function reference to AppShell's select, bound to the shell's state.
internal class AppShellSelect(
    private val entity: CollectionItem?,
    private val entityTrail: SnapshotStateList<CollectionItem>,
    private val vm: MainViewModel,
    private val bootstrap: Bootstrap?,
    private val view: MutableState<View>,
    private val prior: MutableState<View>,
    private val entityId: MutableState<String?>,
    private val entityTitle: MutableState<String?>,
    private val entityType: MutableState<String?>,
    private val scope: CoroutineScope,
    private val radioTuneJob: MutableState<Job?>,
    private val playbackJob: MutableState<Job?>,
    private val connect: State<ConnectSnapshot>,
    private val latestController: State<MediaController?>,
) : (CollectionItem) -> Unit {
    /**
     * entity and bootstrap are plain values fixed when this instance is built, so a later call
     * still gets those values rather than newer ones. The State and MutableState parameters track
     * updates.
     */
    override fun invoke(item: CollectionItem) = select(entity, entityTrail, vm, bootstrap, view, prior, entityId, entityTitle, entityType, scope, radioTuneJob, playbackJob, connect, latestController, item)
}
