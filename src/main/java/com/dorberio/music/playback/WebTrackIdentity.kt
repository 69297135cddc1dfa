package com.dorberio.music.playback

data class WebTrackIdentity(
    val provider: String,
    val trackId: String,
) {
    val mediaId: String get() = "$provider:$trackId"

    companion object {
        /**
         * After trimming, returns null unless provider is youtube_music_experimental and id has
         * 6–64 letters, digits, '_' or '-'.
         */
        fun from(provider: String?, trackId: String?): WebTrackIdentity? {
            val normalizedProvider = provider?.trim().orEmpty()
            val normalizedTrackId = trackId?.trim().orEmpty()
            if (normalizedProvider != "youtube_music_experimental") return null
            if (!normalizedTrackId.matches(Regex("^[A-Za-z0-9_-]{6,64}$"))) return null
            return WebTrackIdentity(normalizedProvider, normalizedTrackId)
        }
    }
}
