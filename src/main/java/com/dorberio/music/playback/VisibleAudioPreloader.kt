package com.dorberio.music.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True only when the active network has internet, uses Wi-Fi and is unmetered; any missing piece
 * gives false.
 */
fun isUnmeteredWifi(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val active = manager.activeNetwork ?: return false
    val caps = manager.getNetworkCapabilities(active) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}
