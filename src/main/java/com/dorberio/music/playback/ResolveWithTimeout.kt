/*
 * Limits resolveDeferredSourceBlock to 25 seconds; past that, withTimeout cancels it and throws
 * TimeoutCancellationException.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

import kotlinx.coroutines.withTimeout

internal suspend fun resolveWithTimeout(
    track: Track,
    service: DorberioPlaybackService,
): DeferredSourceResolution =
    withTimeout(25_000) { resolveDeferredSourceBlock(track, service) }
