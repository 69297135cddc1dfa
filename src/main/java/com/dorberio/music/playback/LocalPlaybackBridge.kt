/*
 * Holds the process-wide playback sinks, a cached permit and an intent counter. The host installs
 * the sinks. beginIntent stamps a new intent, and claimAfterCas asks claimSink for a permit only
 * while that intent is still the current one. submit hands commands and a permit to commandSink.
 * invalidatePermit clears the permit and the current intent, so every earlier intent then fails
 * its claim. detach also clears every sink.
 */
package com.dorberio.music.playback

import com.dorberio.music.PlaybackTimingTrace
import com.dorberio.music.data.Track

/**
 * Process-wide channel for local playback commands, guarded by a playback permit.
 */
object LocalPlaybackBridge {
    @Volatile var commandSink: ((PlaybackPermit, LocalPlaybackCommand, PlaybackTimingTrace?) -> Unit)? = null
    @Volatile var claimSink: ((String) -> PlaybackPermit)? = null
    @Volatile var preparedUrlSink: ((Track) -> String?)? = null
    @Volatile var stopSink: (() -> Unit)? = null

    @Volatile private var permit: PlaybackPermit? = null
    private var intentSequence = 0L
    @Volatile private var currentIntent: LocalPlaybackIntent? = null

    /** Starts a new intent; earlier intents can no longer claim a permit. */
    @Synchronized fun beginIntent(): LocalPlaybackIntent {
        check(intentSequence < Long.MAX_VALUE) { "local playback intent exhausted" }
        intentSequence += 1
        return LocalPlaybackIntent(intentSequence).also { currentIntent = it }
    }

    /** Claim a local permit only while [intent] is still latest. */
    @Synchronized fun claimAfterCas(
        intent: LocalPlaybackIntent,
        owner: String = "local-ui",
        replaceExisting: Boolean = false,
    ): PlaybackPermit? = if (currentIntent == intent) {
        if (replaceExisting) forceClaim(owner) else claim(owner)
    } else null

    /**
     * This returns the cached permit without calling claimSink. With no sink set, forceClaim
     * returns null and leaves the cache unchanged.
     */
    fun claim(owner: String = "local-ui"): PlaybackPermit? = permit ?: forceClaim(owner)

    fun forceClaim(owner: String = "local-ui"): PlaybackPermit? =
        claimSink?.invoke(owner)?.also { permit = it }

    fun currentPermit(): PlaybackPermit? = permit

    fun submit(
        command: LocalPlaybackCommand,
        trace: PlaybackTimingTrace? = null,
        authority: PlaybackPermit? = permit,
    ): Boolean {
        // The default authority is read at call time. With no permit or no sink, the command is
        // dropped and false is returned.
        val current = authority ?: return false
        val sink = commandSink ?: return false
        sink(current, command, trace)
        return true
    }

    fun preparedUrl(track: Track): String? = preparedUrlSink?.invoke(track)

    fun stop() {
        invalidatePermit()
        stopSink?.invoke()
    }

    @Synchronized fun invalidatePermit() {
        permit = null
        // At Long.MAX_VALUE the counter stops, and beginIntent's check then throws instead of
        // wrapping.
        if (intentSequence < Long.MAX_VALUE) intentSequence += 1
        currentIntent = null
    }

    fun detach() {
        permit = null
        currentIntent = null
        claimSink = null
        commandSink = null
        stopSink = null
        preparedUrlSink = null
    }
}
