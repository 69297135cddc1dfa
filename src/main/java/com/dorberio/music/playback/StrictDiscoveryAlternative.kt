package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

/**
 * Fails when the API yields no strict alternative for the pair.
 */
internal class StrictDiscoveryAlternative(
    private val api: DorberioApi,
) : suspend (Track, Track) -> Track {
    override suspend fun invoke(requested: Track, rejected: Track): Track =
        api.strictDiscoveryAlternative(requested, rejected)
}
