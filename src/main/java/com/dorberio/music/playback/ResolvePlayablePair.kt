package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.isPlayableProviderTrack

// Swaps in a playable provider track when needed, then resolves its stream for prefetching.
internal suspend fun resolvePlayablePair(
    track: Track,
    service: DorberioPlaybackService,
): Pair<Track, String> {
    // Provider-playable tracks skip the extra playableTrack lookup.
    val playable = if (track.isPlayableProviderTrack()) track else service.recoveryApi.playableTrack(track)
    // The URI is paired with the track it was resolved for, not the input.
    return playable to service.recoveryApi.resolve(playable, true)
}
