/*
 * Sets a track's like flag to next through the API's setLike.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

internal suspend fun DorberioApi.setTrackLike(track: Track, next: Boolean) {
	this.setLike(track, next)
}
