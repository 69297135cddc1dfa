/*
 * Keeps one disk-backed Media3 cache, capped at 16 MiB with least-recently-used eviction, that
 * both cache-through data sources and prefetching use. warmRange opens such a source for a stream
 * URL with the stored session cookie and reads a bounded prefix so those bytes land in the cache,
 * timing the first byte and the whole read. The lazily created SimpleCache instance is the shared
 * state: dataSource, warmRange and clear all reach it, and clear empties its entries without
 * releasing it.
 */
package com.dorberio.music.playback

import android.content.Context
import android.net.Uri
import android.os.SystemClock

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import com.dorberio.music.data.SecureSessionStore

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Persistent stream-prefix cache used to warm the start of audio streams.
 */
object VisibleAudioCache {
    /**
     * Written only inside the synchronized cache(), so one instance backs the directory; Media3
     * allows one SimpleCache per folder at a time.
     */
    @Volatile private var instance: SimpleCache? = null

    @Synchronized
    private fun cache(context: Context): SimpleCache {
        return instance ?: SimpleCache(
            File(context.applicationContext.cacheDir, "dorberio-visible-audio"),
            LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { instance = it }
    }

    /**
     * Reads go through the shared cache and fill it from upstream on a miss, so sources built here
     * can read what warmRange prefetched.
     */
    fun dataSource(context: Context, upstream: DataSource.Factory): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(upstream)
            // Fall back to the upstream source when reading from the cache fails.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    /**
     * ready is true only for a complete, error-free read of at least 24 KiB; firstByteMs stays
     * null when no byte arrived; readyMs is the elapsed time since the call began.
     */
    data class WarmResult(
        val ready: Boolean,
        val bytes: Long,
        val firstByteMs: Long?,
        val readyMs: Long,
    )

    suspend fun warmRange(
        context: Context,
        url: String,
        requestedBytes: Long,
        keepWarming: () -> Boolean = { true },
    ): WarmResult = withContext(Dispatchers.IO) {
        // Keeps each warm between 24 KiB and 384 KiB: warm() asks for 196608 bytes, which passes
        // unchanged, while a request of 1000 becomes 24576.
        val limit = requestedBytes.coerceIn(24L * 1024L, 384L * 1024L)
        val started = SystemClock.elapsedRealtime()
        // A rejected URL or a missing session returns at once with zero timing, before any network
        // work.
        if (!isTrustedMusicStream(url)) return@withContext WarmResult(false, 0L, null, 0L)
        val session = SecureSessionStore(context).load().orEmpty()
        if (session.isBlank()) return@withContext WarmResult(false, 0L, null, 0L)
        val http = DefaultHttpDataSource.Factory().setUserAgent("DORBERIO-Music-Android/VisibleWarm")
        val upstream = DefaultDataSource.Factory(context.applicationContext, http)
        val source = dataSource(context, upstream).createDataSource()
        // The session string goes out as a Cookie header, and the length cap makes the request a
        // bounded prefix rather than the whole stream.
        val spec = DataSpec.Builder()
            .setUri(Uri.parse(url))
            .setLength(limit)
            .setHttpRequestHeaders(mapOf("Cookie" to session))
            .setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION)
            .build()
        var total = 0L
        var firstByte: Long? = null
        var failed = false
        try {
            // Open failures report not-ready with the elapsed time; cancellation is rethrown so
            // the coroutine still stops.
            val opened = try {
                source.open(spec)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return@withContext WarmResult(false, 0L, null, SystemClock.elapsedRealtime() - started)
            }
            // open returns the resolvable length: a known length shorter than limit becomes the
            // target, while an unknown, zero or larger length keeps limit. A 10000-byte stream
            // gives target 10000, which completes but is not ready because it is under
            // MIN_READY_BYTES.
            val target = if (opened in 1..<limit) opened else limit
            val buffer = ByteArray(16 * 1024)
            while (total < target) {
                val read = try {
                    // Cancellation and keepWarming are checked before every chunk, so a caller can
                    // stop a warm midway and still get the partial byte count.
                    currentCoroutineContext().ensureActive()
                    if (!keepWarming()) {
                        return@withContext WarmResult(
                            false,
                            total,
                            firstByte,
                            SystemClock.elapsedRealtime() - started,
                        )
                    }
                    // Chunks are at most 16 KiB and never overshoot the target: with 4000 bytes
                    // left, the read asks for exactly 4000.
                    source.read(buffer, 0, minOf(buffer.size.toLong(), target - total).toInt())
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // A read error ends the loop but keeps the bytes already counted; the result
                    // is then never ready.
                    failed = true
                    break
                }
                // -1 marks end of input, so a stream shorter than reported ends here with total
                // below target.
                if (read < 0) break
                if (read == 0) continue
                if (firstByte == null) firstByte = SystemClock.elapsedRealtime() - started
                total += read.toLong()
            }
            WarmResult(!failed && total >= target && total >= MIN_READY_BYTES, total, firstByte, SystemClock.elapsedRealtime() - started)
        } finally {
            // Close errors are ignored so they cannot replace the result or an exception already
            // in flight.
            runCatching { source.close() }
        }
    }

    suspend fun warm(context: Context, url: String): Boolean =
        warmRange(context, url, PREVIEW_BYTES.toLong()).ready

    @Synchronized
    fun clear() {
        instance?.run {
            // Copies the keys first because removing resources changes the key set; a failure on
            // one key does not stop the rest.
            keys.toList().forEach { key -> runCatching { removeResource(key) } }
        }
    }

    private const val CACHE_BYTES = 16L * 1024L * 1024L
    private const val PREVIEW_BYTES = 192 * 1024
    private const val MIN_READY_BYTES = 24L * 1024L
}
