/*
 * Yields the current owner's permit only for a trusted standard controller; otherwise it yields
 * null, and it never returns a differing earlier binding.
 */
package com.dorberio.music.playback

object MediaTransportPermitPolicy {
    fun permitted(
        trustedStandardController: Boolean,
        previouslyBound: PlaybackPermit?,
        currentOwner: PlaybackPermit?
    ): PlaybackPermit? {
        if (!trustedStandardController || currentOwner == null) return null
        return previouslyBound?.takeIf { it == currentOwner } ?: currentOwner
    }
}
