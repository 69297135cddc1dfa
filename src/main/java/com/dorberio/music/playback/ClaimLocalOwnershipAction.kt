/*
 * Exposes the service's local ownership claim as a function from an owner string to a
 * PlaybackPermit.
 */
package com.dorberio.music.playback

internal class ClaimLocalOwnershipAction(
    private val service: DorberioPlaybackService,
) : (String) -> PlaybackPermit {
    override fun invoke(owner: String): PlaybackPermit = service.claimLocalOwnership(owner)
}
