package com.dorberio.music.ui

import android.content.Context

// Function reference that forwards a station id to AppShell's toggleRadioFavorite.
internal class AppShellToggleFavoriteAdapter(
    private val context: Context,
    private val radioFavorites: androidx.compose.runtime.MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Only id varies per call; context and the favorites holder are fixed at construction.
        appShellToggleRadioFavorite(context, radioFavorites, id)
    }
}
