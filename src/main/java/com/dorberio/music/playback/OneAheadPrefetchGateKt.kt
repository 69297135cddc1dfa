@file:JvmName("OneAheadPrefetchGateKt")

package com.dorberio.music.playback

/**
 * Both indices must lie in 0 until count and differ. A count of 0 rejects everything.
 */
fun oneAheadIndexIsUsable(currentIndex: Int, nextIndex: Int, count: Int): Boolean =
    currentIndex in 0 until count && nextIndex in 0 until count && nextIndex != currentIndex
