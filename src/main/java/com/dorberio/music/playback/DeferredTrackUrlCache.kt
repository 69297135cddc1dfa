/*
 * Keeps one https URL per identity with its own expiry time, taken from an injectable clock. Every
 * public method synchronizes on the instance, so lookups, writes and pruning never interleave.
 * Expired records are not swept; get removes one only when it reads it.
 */
package com.dorberio.music.playback

/**
 * Thread-safe cache of https track URLs, each expiring after its own maximum age.
 */
class DeferredTrackUrlCache(
    private val timeMillis: () -> Long = System::currentTimeMillis,
) {
    private data class Record(
        val url: String,
        val expiresAt: Long,
    )

    private val entries = mutableMapOf<String, Record>()

    @Synchronized
    fun get(identity: String): String? {
        val entry = entries[identity] ?: return null
        /**
         * Expiry is inclusive: a URL stored at time 1000 with maxAgeMs 480000 is returned up to
         * 480999 and dropped at 481000.
         */
        if (timeMillis() >= entry.expiresAt) {
            entries.remove(identity)
            return null
        }
        return entry.url
    }

    @Synchronized
    fun remember(identity: String, url: String, maxAgeMs: Long = 480_000L) {
        if (identity.isBlank() || !url.startsWith("https://") || maxAgeMs <= 0L) return
        entries[identity] = Record(url, timeMillis() + maxAgeMs)
    }

    /** Stores only if no unexpired value is present for [identity]. */
    @Synchronized
    fun rememberIfAbsent(
        identity: String,
        url: String,
        maxAgeMs: Long = 240_000L,
    ): Boolean {
        if (identity.isBlank() || !url.startsWith("https://") || maxAgeMs <= 0L) return false
        val now = timeMillis()
        // A missing record counts as Long.MIN_VALUE, which is never later than now, so the URL is
        // stored.
        if ((entries[identity]?.expiresAt ?: Long.MIN_VALUE) > now) return false
        entries[identity] = Record(url, now + maxAgeMs)
        return true
    }

    @Synchronized
    fun invalidate(identity: String) {
        entries.remove(identity)
    }

    @Synchronized
    fun retain(identities: Set<String>) {
        entries.keys.retainAll(identities)
    }
}
