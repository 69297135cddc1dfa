package com.dorberio.music.ui

import androidx.compose.runtime.Composable
import com.dorberio.music.data.ConnectSnapshot

private class ExpandedPlayerDeviceIcon(
    private val connect: ConnectSnapshot,
) : () -> Unit {
    @Composable
    override fun invoke() {
        // Tinted Red while the connect snapshot is active, otherwise Text.
        MusicIcon("device", tint = if (connect.active) Red else Text)
    }
}
