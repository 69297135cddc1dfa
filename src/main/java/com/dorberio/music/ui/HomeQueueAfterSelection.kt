package com.dorberio.music.ui

import com.dorberio.music.data.Track
import com.dorberio.music.data.isPlayableProviderTrack

// Uses the explicit queue when it holds more than one distinct track; otherwise the
// selected track followed by the playable tracks after it in the home row.
internal fun homeQueueAfterSelection(
    selected: Track,
    explicitQueue: List<Track>,
    homeRow: List<Track>
): List<Track> {
    // Tracks with a blank id or provider are dropped, and only the first copy of each provider:id
    // pair is kept.
    val explicit = explicitQueue
        .filter { it.id.isNotBlank() && it.provider.isNotBlank() }
        .distinctBy { "${it.provider}:${it.id}" }
    // A one-track explicit queue falls through, so the home row can extend it.
    if (explicit.size > 1) return explicit

    val home = homeRow
        .filter { it.id.isNotBlank() && it.provider.isNotBlank() }
        .distinctBy { "${it.provider}:${it.id}" }
    val selectedIndex = home.indexOfFirst { it.id == selected.id && it.provider == selected.provider }
    // If the selection is not in the row, the queue holds only that track.
    if (selectedIndex < 0) return listOf(selected)

    val following = home.drop(selectedIndex + 1)
        .filter(::isPlayableProviderTrack)
    return (listOf(selected) + following)
        .distinctBy { "${it.provider}:${it.id}" }
}
