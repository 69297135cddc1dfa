/*
 * Adds a track to a playlist by handing the api the playlist's id and the track.
 */
package com.dorberio.music.ui

import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi

internal suspend fun addTrackToPlaylist(api: DorberioApi, playlist: CollectionItem, track: Track) {
    api.addToPlaylist(playlist.id, track)
}
