package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

/**
 * Returns null when the API yields no strict alternative for the pair.
 */
internal class StrictDiscoveryAlternative(
    private val api: DorberioApi,
) : suspend (Track, Track) -> Track {
    override suspend fun invoke(track: Track, alternative: Track): Track =
        api.strictDiscoveryAlternative(track, alternative)
}
