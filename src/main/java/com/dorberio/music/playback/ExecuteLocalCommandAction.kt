/*
 * Exposes the service's local command execution as a plain three-argument function value.
 */
package com.dorberio.music.playback

import com.dorberio.music.PlaybackTimingTrace

internal class ExecuteLocalCommandAction(
    private val service: DorberioPlaybackService,
) : (PlaybackPermit, LocalPlaybackCommand, PlaybackTimingTrace?) -> Unit {
    /**
     * A null trace is passed on to the service unchanged.
     */
    override fun invoke(permit: PlaybackPermit, command: LocalPlaybackCommand, trace: PlaybackTimingTrace?) =
        service.executeLocalCommand(permit, command, trace)
}
