/*
 * Prefetches the opening bytes of tracks whose cards are on screen, and only on unmetered Wi-Fi.
 * visible() records each card, keeps jobs for at most six distinct tracks, and launches one job
 * per new track. Each job waits briefly, takes one of two permits, resolves a playable URL through
 * the API and warms it via VisibleAudioCache. Successful warms are kept for two minutes and
 * returned by preparedFor, while failures feed VisiblePreloadBackoff so the same track is not
 * retried at once. clear() bumps a generation counter so jobs still running cannot store results
 * afterwards.
 */
package com.dorberio.music.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.dorberio.music.data.Track
import com.dorberio.music.data.DorberioApi
import com.dorberio.music.data.isPlayableProviderTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * True only when the active network reaches the internet over a Wi-Fi transport and is not
 * metered; a missing service, network or capabilities object gives false.
 */
fun isUnmeteredWifi(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val active = manager.activeNetwork ?: return false
    val caps = manager.getNetworkCapabilities(active) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}

class VisibleAudioPreloader(
    private val context: Context,
    private val api: DorberioApi,
    private val scope: CoroutineScope
) {
    data class Prepared(val track: Track, val url: String)
    private data class Stored(val prepared: Prepared, val until: Long)

    /**
     * Captured by each job at launch; a changed value means clear() ran and the job's result must
     * be dropped.
     */
    private var generation = 0L
    /**
     * Insertion-ordered, and reassigning an existing card keeps its original position.
     */
    private val visible = linkedMapOf<String, Track>()
    private val inFlight = linkedMapOf<String, Job>()
    private val prepared = linkedMapOf<String, Stored>()
    private val permits = Semaphore(2)
    private val backoff = VisiblePreloadBackoff()
    private var enabled = true

    /**
     * Tracks with equal fields share one key even on different cards, which is what deduplicates
     * jobs and prepared entries.
     */
    private fun key(track: Track) = listOf(track.provider, track.id, track.title, track.artist, track.album, track.duration.toString()).joinToString("\u001F")

    // Preloading only runs on unmetered Wi-Fi.
    private fun eligible() = isUnmeteredWifi(context)

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // Disabling stops current jobs and forgets cards; prepared entries stay, but preparedFor
        // deletes them on lookup while disabled.
        if (!value) {
            visible.clear()
            inFlight.values.forEach { it.cancel() }
            inFlight.clear()
        }
    }

    fun visible(cardId: String, track: Track, onScreen: Boolean) {
        // Hiding a card, or a track missing a title or artist, drops the card and cancels jobs
        // whose track no longer has any visible card.
        if (!onScreen || track.title.isBlank() || track.artist.isBlank() || !enabled) {
            visible.remove(cardId)
            val keep = visible.values.map(::key).toSet()
            inFlight.keys.filter { it !in keep }.forEach { inFlight.remove(it)?.cancel() }
            return
        }
        visible[cardId] = track
        // Most recently shown cards first, at most six distinct tracks.
        val ordered = visible.values.toList().asReversed().distinctBy(::key).take(6)
        // Jobs for tracks outside these six are cancelled even if their cards are still visible.
        val keep = ordered.map(::key).toSet()
        inFlight.keys.filter { it !in keep }.forEach { inFlight.remove(it)?.cancel() }
        // An ineligible network stops new launches but leaves running jobs alone; each job
        // rechecks eligibility itself.
        if (!eligible()) return
        ordered.forEach { candidate ->
            val candidateKey = key(candidate)
            if (candidateKey in inFlight) return@forEach
            if (preparedFor(candidate) != null) return@forEach
            val now = SystemClock.elapsedRealtime()
            if (backoff.blocked(candidateKey, now)) return@forEach
            val currentGeneration = generation
            inFlight[candidateKey] = scope.launch {
                try {
                    // Debounces scrolling: a card that leaves within 180 ms has its job cancelled
                    // before any request is made.
                    delay(180)
                    // At most two jobs resolve and warm at once; the permit is released in
                    // finally, even on cancellation.
                    permits.acquire()
                    try {
                        // Rechecked after waiting, since clear(), a network change or scrolling
                        // may have happened in the meantime.
                        if (generation != currentGeneration || !eligible() || visible.values.none { key(it) == candidateKey }) {
                            return@launch
                        }
                        val resolvedTrack = api.playableTrack(candidate)
                        if (!resolvedTrack.isPlayableProviderTrack()) return@launch
                        val url = api.resolve(resolvedTrack, true)
                        // Resolution can take time, so staleness is checked again before spending
                        // bandwidth on the warm.
                        if (generation != currentGeneration || visible.values.none { key(it) == candidateKey }) return@launch
                        val warmed = VisibleAudioCache.warm(context, url)
                        if (warmed) {
                            backoff.succeeded(candidateKey)
                            if (generation == currentGeneration) {
                                // Entries expire 120000 ms later; past eight entries, the earliest
                                // inserted is evicted.
                                prepared[candidateKey] = Stored(Prepared(resolvedTrack, url), SystemClock.elapsedRealtime() + 120_000L)
                                while (prepared.size > 8) prepared.remove(prepared.keys.first())
                            }
                        } else backoff.failed(candidateKey, SystemClock.elapsedRealtime())
                    } finally {
                        permits.release()
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    val message = error.message.orEmpty()
                    // Source mismatches will not resolve on retry.
                    val definitive = "source_version_mismatch" in message || "source_title_mismatch" in message || "source_artist_mismatch" in message || "correspondência segura" in message
                    // Definitive mismatches get the maximum backoff at once, while other errors
                    // grow it step by step.
                    backoff.failed(candidateKey, SystemClock.elapsedRealtime(), definitive)
                } finally {
                    // Removes the entry only if it still holds this job, because after clear() a
                    // newer job for the same key may have taken the slot.
                    if (inFlight[candidateKey] == coroutineContext[Job]) inFlight.remove(candidateKey)
                }
            }
        }
    }

    fun preparedFor(track: Track): Prepared? {
        val trackKey = key(track)
        val stored = prepared[trackKey] ?: return null
        // Expired entries, and any entry while disabled, are deleted on lookup and reported as
        // absent.
        if (enabled && SystemClock.elapsedRealtime() < stored.until) return stored.prepared
        prepared.remove(trackKey)
        return null
    }

    fun clear() {
        // Bumping the generation invalidates jobs that have not yet reached their checks;
        // everything else is reset as well, including the backoff and the shared disk cache.
        generation += 1
        inFlight.values.forEach { it.cancel() }
        inFlight.clear()
        visible.clear()
        prepared.clear()
        backoff.clear()
        VisibleAudioCache.clear()
    }
}
