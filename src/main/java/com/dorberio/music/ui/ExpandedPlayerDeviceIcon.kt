/*
 * Shows the device icon in Red while the connect snapshot is active, and in Text otherwise.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.Composable
import com.dorberio.music.data.ConnectSnapshot

@Composable
internal fun ExpandedPlayerDeviceIcon(
    connect: ConnectSnapshot,
) {
    MusicIcon("device", color = if (connect.active) Red else Text)
}
