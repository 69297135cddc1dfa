/*
 * Resolves a stream URL for a deferred track and retries once with a strict alternative when the
 * first resolve fails with an error that retryStrictDiscoveryFor accepts.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.isPlayableProviderTrack
import com.dorberio.music.data.retryStrictDiscoveryFor
import java.util.concurrent.CancellationException

suspend fun resolveDeferredSource(
    requested: Track,
    playableTrack: suspend (Track) -> Track,
    resolve: suspend (Track) -> String,
    strictAlternative: suspend (Track, Track) -> Track,
): DeferredSourceResolution {
    val initial = if (requested.isPlayableProviderTrack()) requested else playableTrack(requested)
    return try {
        DeferredSourceResolution(initial, resolve(initial), false)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (!retryStrictDiscoveryFor(failure)) throw failure
        val selected = strictAlternative(requested, initial)
        DeferredSourceResolution(selected, resolve(selected), true)
    }
}
