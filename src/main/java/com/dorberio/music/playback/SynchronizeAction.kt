/*
 * Exposes the service's synchronize call as a function that takes a WebPlaybackEnvelope.
 */
package com.dorberio.music.playback

internal class SynchronizeAction(
    private val service: DorberioPlaybackService,
) : (WebPlaybackEnvelope) -> Unit {
    override fun invoke(envelope: WebPlaybackEnvelope) = service.synchronize(envelope)
}
