/*
 * Packages the shell's navigation state into a no-argument callable. Its invoke passes all six
 * state holders to the top-level backFromEntity function, which can then read and write the
 * shell's live values.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorberio.music.data.CollectionItem

// Function reference to AppShell's backFromEntity, bound to the shell's state.
internal class AppShellBackFromEntity(
    private val entityTrail: SnapshotStateList<CollectionItem>,
    private val entityId: MutableState<String?>,
    private val entityTitle: MutableState<String?>,
    private val entityType: MutableState<String?>,
    private val view: MutableState<View>,
    private val prior: MutableState<View>,
) : () -> Unit {
    /**
     * Arguments are positional. entityId, entityTitle and entityType share a type, so reordering
     * them would still compile but mix their values.
     */
    override fun invoke() = backFromEntity(entityTrail, entityId, entityTitle, entityType, view, prior)
}
