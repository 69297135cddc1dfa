/*
 * Adapts the API's playableTrack lookup into a suspending Track-to-Track function, which
 * resolveDeferredSourceBlock passes on.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

internal class PlayableTrackResolver(private val api: DorberioApi) : suspend (Track) -> Track {
    override suspend fun invoke(track: Track): Track = api.playableTrack(track)
}
