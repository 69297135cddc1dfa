/*
 * Bundles the player control callbacks, and only clearQueue may be null.
 */
package com.dorberio.music.ui

internal data class PlaybackActions(
    val toggle: () -> Unit,
    val next: () -> Unit,
    val previous: () -> Unit,
    val seek: (Long) -> Unit,
    val shuffle: () -> Unit,
    val repeat: () -> Unit,
    val select: (Int) -> Unit,
    val clearQueue: (() -> Unit)?
)
