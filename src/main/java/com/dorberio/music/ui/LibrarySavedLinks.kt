/*
 * Lists the saved-library entry points, each showing a count or label. Tapping one switches the
 * shared page state to the matching LibraryView. The counts are read from bootstrap lists and the
 * radioFavorites set on every recomposition.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dorberio.music.data.Bootstrap

@Composable
internal fun ColumnScope.LibrarySavedLinks(
    bootstrap: Bootstrap,
    page: MutableState<LibraryView>,
    radioFavorites: Set<String>,
) {
    SiteLibraryLink(
        "heart",
        title = "Curtidas",
        "${bootstrap.likes.size} faixas",
        onClick = remember(page) { { page.value = LibraryView.LIKES } },
    )
    SiteLibraryLink(
        "♫",
        title = "Rádios favoritas",
        "${radioFavorites.size.let { count -> if (count == 1) "1 emissora" else "$count emissoras" }}",
        onClick = remember(page) { { page.value = LibraryView.RADIOS } },
    )
    SiteLibraryLink(
        "●",
        title = "Artistas",
        "${bootstrap.followedArtists.size} seguindo",
        onClick = remember(page) { { page.value = LibraryView.ARTISTS } },
    )
    SiteLibraryLink(
        "↺",
        title = "Ouvidos",
        "Seu histórico",
        onClick = remember(page) { { page.value = LibraryView.HISTORY } },
    )
    // The albums link appears only when at least one album is saved. The other four links are
    // always shown.
    if (bootstrap.savedAlbums.isNotEmpty()) {
        SiteLibraryLink(
            "▣",
            title = "Álbuns",
            "${bootstrap.savedAlbums.size} salvos",
            onClick = remember(page) { { page.value = LibraryView.ALBUMS } },
        )
    }
}
