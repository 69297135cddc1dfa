package com.dorberio.music.data

import kotlin.random.Random

/** What a revisioned playback-state PUT asks of the server. */
data class PlaybackPutRequest(
    val expectedRevision: Long,
    val deviceId: String,
    val activateDevice: Boolean,
    val takeover: Boolean,
    val expectedOwnerDeviceId: String?,
    /** Part of the client change id: "takeover", "claim" or "keep". */
    val ownership: String,
)

/**
 * Derives what the request may claim from its flags. Only the revisioned (mutable) request names
 * this device and carries activate/takeover; the legacy one leaves the owner as it is.
 */
fun playbackPutRequestContract(
    expectedRevision: Long,
    deviceId: String,
    mutableState: Boolean,
    activateDevice: Boolean,
    takeover: Boolean,
    expectedOwnerDeviceId: String?,
): PlaybackPutRequest = PlaybackPutRequest(
    expectedRevision = expectedRevision,
    deviceId = deviceId,
    activateDevice = activateDevice && mutableState,
    takeover = takeover && mutableState,
    expectedOwnerDeviceId = expectedOwnerDeviceId,
    ownership = when {
        takeover && mutableState -> "takeover"
        activateDevice && mutableState -> "claim"
        else -> "keep"
    },
)

/**
 * The server must name the owner the request expects. A request that activated this device needs
 * this device echoed back; taking the session from another device is only allowed through the
 * revisioned request. Without activation the owner may stay as it was, or be this device.
 */
fun validateAffirmativeOwnership(
    requestedPlaying: Boolean,
    priorOwner: String?,
    localDeviceId: String,
    acceptedOwner: String?,
    allowMutableTakeover: Boolean,
) {
    if (requestedPlaying) {
        if (!allowMutableTakeover && priorOwner != null && priorOwner != localDeviceId) {
            error("Reprodução ativa em outro dispositivo")
        }
        if (acceptedOwner != localDeviceId) error("Servidor não confirmou a posse da reprodução")
    } else if (acceptedOwner != null && acceptedOwner != priorOwner && acceptedOwner != localDeviceId) {
        error("Reprodução ativa em outro dispositivo")
    }
}

/** A revision conflict: the state changed on the server since it was read. */
fun isRevisionConflict(error: ApiHttpException?): Boolean = error?.statusCode == 409

/**
 * Backoff before retrying a conflict: 150 ms, then 300 ms, plus up to 99 ms of jitter taken from
 * [random] (any Int, negative included).
 */
fun conflictRetryDelayMillis(attempt: Int, random: Int): Long =
    (150L shl attempt.coerceIn(0, 4)) + Math.floorMod(random, 100)

internal object Options {
    val DEFAULT_RANDOM: Random = Random.Default
}

/**
 * The write counts only when this device is the owner and the server moved past the revision the
 * write was based on.
 */
fun playbackCommitConfirmed(
    localDeviceId: String,
    activeDeviceId: String,
    expectedRevision: Long,
    confirmedRevision: Long,
): Boolean = localDeviceId.isNotBlank() && activeDeviceId == localDeviceId && confirmedRevision > expectedRevision

/** The legacy queue is written unless the server already mirrored it at the confirmed revision. */
fun legacyQueueWriteRequired(mirrored: Boolean, mirroredRevision: Long, confirmedRevision: Long): Boolean =
    !mirrored || mirroredRevision < confirmedRevision
