/*
 * Holds a device list and session; active needs a non-blank activeDeviceId plus a session, and
 * activeDevice finds that id's device.
 */
package com.dorberio.music.data

data class ConnectSnapshot(
    val devices: List<ConnectDevice> = emptyList(),
    val activeDeviceId: String? = null,
    val session: ConnectSession? = null,
) {
    val active: Boolean
        get() = !activeDeviceId.isNullOrBlank() && session != null
    val activeDevice: ConnectDevice?
        get() = devices.firstOrNull { it.id == activeDeviceId }
}
