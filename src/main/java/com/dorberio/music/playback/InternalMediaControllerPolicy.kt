package com.dorberio.music.playback

/**
 * A controller is allowed only when it has this app's package and UID.
 */
object InternalMediaControllerPolicy {
    /**
     * Negative UIDs are rejected even when appUid matches; package and UID must both match.
     */
    fun allowed(
        controllerPackage: String,
        controllerUid: Int,
        appPackage: String,
        appUid: Int,
    ): Boolean = controllerUid >= 0 &&
        controllerUid == appUid &&
        controllerPackage == appPackage

    /**
     * Also accepts controllers that Media3 reports as trusted.
     */
    fun allowedTransport(
        controllerPackage: String,
        controllerUid: Int,
        appPackage: String,
        appUid: Int,
        trustedByMedia3: Boolean,
    ): Boolean = allowed(controllerPackage, controllerUid, appPackage, appUid) || trustedByMedia3
}
