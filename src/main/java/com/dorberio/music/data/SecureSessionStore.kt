package com.dorberio.music.data

import android.content.Context
import java.util.UUID

/**
 * Keeps the session cookie and a stable device id in the app's private preferences. clear()
 * drops only the cookie, so the device id survives a logout.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("dorberio_session", Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString(KEY_COOKIE, null)?.takeIf(String::isNotBlank)

    fun save(cookie: String) {
        prefs.edit().putString(KEY_COOKIE, cookie).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_COOKIE).apply()
    }

    /** Generated on first use and kept from then on. */
    @Synchronized
    fun deviceId(): String = prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString(KEY_DEVICE, it).apply()
    }

    private companion object {
        const val KEY_COOKIE = "cookie"
        const val KEY_DEVICE = "device_id"
    }
}
