package com.dorberio.music.playback

/** Comando de WebView etiquetado con su generation para filtrar rezagados tras un traspaso. */
data class WebPlaybackCommandEnvelope(val generation: Long, val command: Any)
