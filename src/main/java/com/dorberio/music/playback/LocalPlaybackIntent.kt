/*
 * Wraps a generation number so that intents compare by value.
 */
package com.dorberio.music.playback

data class LocalPlaybackIntent(val generation: Long)
