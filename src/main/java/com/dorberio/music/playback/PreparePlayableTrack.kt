/*
 * Runs resolvePlayablePair on the IO dispatcher and returns the track, possibly swapped, together
 * with its resolved stream string.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preparePlayableTrack(
    track: Track,
    service: DorberioPlaybackService,
): Pair<Track, String> = withContext(Dispatchers.IO) {
    resolvePlayablePair(track, service)
}
