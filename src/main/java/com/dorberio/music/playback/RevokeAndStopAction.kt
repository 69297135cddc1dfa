/*
 * Exposes the coordinator's revokeAndStop as a no-argument function value.
 */
package com.dorberio.music.playback

internal class RevokeAndStopAction(
    private val coordinator: FencedPlaybackCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.revokeAndStop()
}
