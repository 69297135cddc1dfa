package com.dorberio.music.update

/**
 * A newer build announced by the app's own server (route `app/update`). [size] and [sha256] are
 * what the downloaded APK must match before it is handed to the installer.
 */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val url: String,
    val size: Long,
    val sha256: String,
)
