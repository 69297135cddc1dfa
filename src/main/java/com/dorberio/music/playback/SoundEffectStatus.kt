/*
 * Value snapshot of sound-effect state; the defaults report no audio session, no equalizer and
 * zero bands.
 */
package com.dorberio.music.playback

data class SoundEffectStatus(
    val profile: String = "vivo",
    val hasAudioSession: Boolean = false,
    val equalizerPresent: Boolean = false,
    val equalizerEnabled: Boolean = false,
    val bands: Int = 0,
    val fault: String = "",
)
