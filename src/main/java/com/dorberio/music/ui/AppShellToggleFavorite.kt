package com.dorberio.music.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// Function reference to AppShell's toggleRadioFavorite, bound to the shell's state.
internal class AppShellToggleFavorite(
    private val context: Context,
    private val radioFavorites: MutableState<Set<String>>,
) : (String) -> Unit {
    /**
     * The favorites holder is passed rather than its set, so the set is read at call time.
     */
    override fun invoke(stationId: String) = toggleRadioFavorite(context, radioFavorites, stationId)
}
