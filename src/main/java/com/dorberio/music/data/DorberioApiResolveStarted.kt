/*
 * Records the resolve_started blackbox event for an attempt, with source "api".
 */
package com.dorberio.music.data

suspend fun DorberioApi.resolveStarted(bbAttempt: String) {
    sendBlackbox(bbAttempt, "resolve_started", "api")
}
