/*
 * Equality over both items' indices, ids, URIs and track decides whether the gate sees a prefetch
 * as already active.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.Track

data class OneAheadPrefetchKey(
    val currentIndex: Int,
    val currentMediaId: String,
    val currentUri: String?,
    val nextIndex: Int,
    val nextIdentity: String,
    val nextUri: String,
    val track: Track,
)
