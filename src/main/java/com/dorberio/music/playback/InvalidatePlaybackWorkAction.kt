/*
 * Exposes the service's playback-work invalidation as a no-argument function value.
 */
package com.dorberio.music.playback

internal class InvalidatePlaybackWorkAction(
    private val service: DorberioPlaybackService,
) : () -> Unit {
    override fun invoke() = service.invalidatePlaybackWork()
}
