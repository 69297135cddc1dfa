/*
 * Turns an id or URL into a short log tag. The tag is the first six SHA-256 bytes as twelve hex
 * characters, marked url when the text contains ://.
 */
package com.dorberio.music.playback

import java.security.MessageDigest

fun safePlaybackLogId(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    val prefix = digest.take(6).joinToString(separator = "") { byte ->
        byte.toInt().and(0xff).toString(16).padStart(2, '0')
    }
    val type = if (value.contains("://")) "url" else "id"
    return "$type-sha256:$prefix"
}
