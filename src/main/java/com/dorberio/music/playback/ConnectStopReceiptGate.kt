/*
 * Decides whether a later report confirms a stop or a pause, compared with a baseline report. Each
 * public check needs the device online, the expected state and a fresh report. Freshness parses
 * both timestamps as UTC instants and compares nonces when both sides have one.
 */
package com.dorberio.music.playback

import com.dorberio.music.data.ConnectReported
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object ConnectStopReceiptGate {
    private val utcSecond = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
        .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Accepts ISO instants ending in Z, or a strict seconds-precision local time read as UTC; a
     * parse failure gives null, which makes fresh return false.
     */
    private fun utcInstant(value: String): Instant? = runCatching {
        if (value.endsWith("Z")) Instant.parse(value)
        else LocalDateTime.parse(value, utcSecond).toInstant(ZoneOffset.UTC)
    }.getOrNull()

    // A report is fresh when it is not older than the baseline and, if both sides carry a nonce,
    // the nonce changed; otherwise it must be strictly newer.
    private fun fresh(baselineReportedAt: String, latest: ConnectReported, baselineNonce: String): Boolean {
        val baseline = utcInstant(baselineReportedAt) ?: return false
        val observed = utcInstant(latest.reportedAt) ?: return false
        if (observed.isBefore(baseline)) return false
        // Example: equal timestamps with nonces a then b count as fresh, but equal timestamps with
        // no nonces do not.
        return if (baselineNonce.isNotBlank() && latest.reportNonce.isNotBlank()) baselineNonce != latest.reportNonce
        else observed.isAfter(baseline)
    }

    fun confirmed(baselineReportedAt: String, latest: ConnectReported?, online: Boolean, baselineNonce: String = ""): Boolean =
        online && latest != null && latest.state == "idle" && fresh(baselineReportedAt, latest, baselineNonce)

    /**
     * A pause counts only for the same non-blank track id.
     */
    fun confirmedPause(
        baselineReportedAt: String,
        latest: ConnectReported?,
        online: Boolean,
        trackId: String,
        baselineNonce: String = "",
    ): Boolean =
        online && latest != null && latest.state == "paused" && trackId.isNotBlank() && latest.trackId == trackId &&
            fresh(baselineReportedAt, latest, baselineNonce)
}
