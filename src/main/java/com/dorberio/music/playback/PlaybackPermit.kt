/*
 * Pairs an owner string with a numeric generation as one value.
 */
package com.dorberio.music.playback

data class PlaybackPermit(val owner: String, val generation: Long)
