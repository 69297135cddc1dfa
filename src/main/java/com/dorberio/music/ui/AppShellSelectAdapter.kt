/*
 * Turns a large set of shell state into a callback taking one item, so pickers need only pass the
 * chosen CollectionItem. The entity, the trail, the view and entity holders, the two job holders,
 * the scope, the bootstrap data and the two State readers are all fixed at construction. Because
 * entity is a plain val, it stays fixed for this adapter's lifetime. connect and latestController
 * are passed as State objects rather than values, so any read appShellSelect makes sees the value
 * current at call time.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.session.MediaController
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Function reference that forwards a picked item to AppShell's select with the captured state.
internal class AppShellSelectAdapter(
    private val entity: CollectionItem,
    private val entityTrail: SnapshotStateList<CollectionItem>,
    private val vm: MainViewModel,
    private val data: Bootstrap,
    private val view: androidx.compose.runtime.MutableState<View>,
    private val prior: androidx.compose.runtime.MutableState<View>,
    private val entityId: androidx.compose.runtime.MutableState<String?>,
    private val entityTitle: androidx.compose.runtime.MutableState<String?>,
    private val entityType: androidx.compose.runtime.MutableState<String?>,
    private val scope: CoroutineScope,
    private val radioTuneJob: androidx.compose.runtime.MutableState<Job?>,
    private val playbackJob: androidx.compose.runtime.MutableState<Job?>,
    private val connect: State<com.dorberio.music.data.ConnectSnapshot>,
    private val latestController: State<MediaController?>,
) : (CollectionItem) -> Unit {
    /**
     * selected is the item picked on this call; entity is the one captured when the adapter was
     * built.
     */
    override fun invoke(selected: CollectionItem) {
        // entityId, entityTitle and entityType share one type, as do radioTuneJob and playbackJob,
        // so a reordering here would compile yet mix up state.
        appShellSelect(entity, entityTrail, vm, data, view, prior, entityId, entityTitle, entityType, scope, radioTuneJob, playbackJob, connect, latestController, selected)
    }
}
