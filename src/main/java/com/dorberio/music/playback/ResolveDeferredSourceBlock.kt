/*
 * Passes resolveDeferredSource the track and three adapters, all backed by the service's recovery
 * API: playable lookup, stream resolution and strict alternative.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

internal suspend fun resolveDeferredSourceBlock(
    track: Track,
    service: DorberioPlaybackService,
): DeferredSourceResolution = resolveDeferredSource(
    track,
    PlayableTrackResolver(service.recoveryApi),
    ResolveTrackUri(service.recoveryApi),
    StrictDiscoveryAlternative(service.recoveryApi),
)
