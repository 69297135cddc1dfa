/*
 * Decides whether playback may resume after a recovery. capture takes a Ticket holding the play
 * intent, the intent epoch and the playback position before recovery. permits then requires that
 * resume was wanted and that none of these values changed. recordIntent bumps the epoch whenever
 * the wanted play state flips, so any pause and play in between makes older tickets fail.
 */
package com.dorberio.music.playback

class PlaybackRecoveryResumeGate {
    data class Ticket(
        val intentEpoch: Long,
        val ownerGeneration: Long,
        val selectionKey: String,
        val index: Int,
        val uri: String,
        val resumeRequested: Boolean,
    )

    private var intentEpoch = 0L
    private var wantsPlayback = false

    fun recordIntent(playing: Boolean, forceNewEpoch: Boolean = false) {
        // Calling recordIntent(true) twice keeps the epoch, but true, false, true bumps it twice.
        if (forceNewEpoch || wantsPlayback != playing) intentEpoch = nextEpoch(intentEpoch)
        wantsPlayback = playing
    }

    fun capture(
        ownerGeneration: Long,
        selectionKey: String,
        index: Int,
        uri: String,
        playWhenReady: Boolean,
    ) = Ticket(
        intentEpoch,
        ownerGeneration,
        selectionKey,
        index,
        uri,
        wantsPlayback && playWhenReady,
    )

    fun permits(
        ticket: Ticket,
        ownerGeneration: Long,
        selectionKey: String,
        index: Int,
        uri: String,
    ) = ticket.resumeRequested &&
        wantsPlayback &&
        ticket.intentEpoch == intentEpoch &&
        ticket.ownerGeneration == ownerGeneration &&
        ticket.selectionKey == selectionKey &&
        ticket.index == index &&
        ticket.uri == uri

    /**
     * Until recordIntent(true) is called again, permits is false for every ticket.
     */
    fun invalidate() {
        intentEpoch = nextEpoch(intentEpoch)
        wantsPlayback = false
    }

    private fun nextEpoch(value: Long): Long {
        // Throws IllegalStateException instead of letting the epoch overflow.
        check(value < Long.MAX_VALUE) { "playback recovery intent exhausted" }
        return value + 1L
    }
}
