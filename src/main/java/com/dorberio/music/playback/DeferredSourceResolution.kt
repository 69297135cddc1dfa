/*
 * Holds the chosen track, its resolved URL and whether the fallback was used.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

data class DeferredSourceResolution(
    val track: Track,
    val url: String,
    val usedAlternative: Boolean,
)
