package com.dorberio.music.playback

/** Snapshot y decisión de dueño viajan juntos para que el servicio evalúe una sola verdad. */
data class WebPlaybackEnvelope(
    val state: WebPlaybackState,
    val takeOwnership: Boolean,
    val generation: Long
)
