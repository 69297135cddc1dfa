/*
 * Resolves a stream string through the recovery API; a null track throws NullPointerException
 * before any call.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

internal suspend fun replacementStreamUri(
    service: DorberioPlaybackService,
    track: Track?,
): String = service.recoveryApi.resolve(track!!)
