/*
 * Adds a library link that opens the user's playlists page, labelled with their playlist count.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorberio.music.data.Bootstrap

/**
 * The click lambda is remembered per page state; a count of 1 reads "1 playlist", and 0 reads "0
 * playlists".
 */
@Composable
internal fun ColumnScope.LibraryOwnLinks(bootstrap: Bootstrap, page: MutableState<LibraryView>) {
    // The user's own playlists; the PLAYLISTS page also creates new ones.
    SiteLibraryLink(
        "♫",
        "Suas playlists",
        "${bootstrap.playlists.size.let { count -> if (count == 1) "1 playlist" else "$count playlists" }}",
        onClick = remember(page) { { page.value = LibraryView.PLAYLISTS } },
    )
}
