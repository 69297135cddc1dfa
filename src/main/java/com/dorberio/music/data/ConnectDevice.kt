/*
 * Immutable device record that, by default, describes an offline receiver with idle reported
 * playback.
 */
package com.dorberio.music.data

data class ConnectDevice(
    val id: String,
    val name: String,
    val kind: String = "receiver",
    val online: Boolean = false,
    val status: String = "offline",
    val reported: ConnectReported = ConnectReported(),
)
