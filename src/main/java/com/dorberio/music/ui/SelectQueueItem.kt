/*
 * Selects queue position current + 1 + index, so index 0 is next.
 */
package com.dorberio.music.ui

internal class SelectQueueItem(
	private val actions: PlaybackActions,
	private val current: Int,
	private val index: Int
) : () -> Unit {
	override operator fun invoke() {
		actions.select.invoke(current + 1 + index)
	}
}
