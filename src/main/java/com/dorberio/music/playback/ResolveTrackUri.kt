/*
 * Adapts the API's resolve call into a suspending Track-to-String function for
 * resolveDeferredSourceBlock.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

internal class ResolveTrackUri(private val api: DorberioApi) : suspend (Track) -> String {
    override suspend fun invoke(track: Track): String = api.resolve(track)
}
