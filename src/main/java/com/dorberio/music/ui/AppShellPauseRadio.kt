package com.dorberio.music.ui

// Function reference to AppShell's pauseRadio.
internal object AppShellPauseRadio : () -> Unit {
    /**
     * Nothing is captured, so every call runs the same pauseRadio.
     */
    override fun invoke() = pauseRadio()
}
