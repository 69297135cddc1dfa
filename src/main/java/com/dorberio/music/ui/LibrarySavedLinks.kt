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
        icon = "heart",
        title = "Curtidas",
        subtitle = "${bootstrap.likes.size} faixas",
        onClick = remember(page) { { page.value = LibraryView.LIKES } },
    )
    SiteLibraryLink(
        icon = "♫",
        title = "Rádios favoritas",
        subtitle = "${radioFavorites.size.let { count -> if (count == 1) "1 emissora" else "$count emissoras" }}",
        onClick = remember(page) { { page.value = LibraryView.RADIOS } },
    )
    SiteLibraryLink(
        icon = "●",
        title = "Artistas",
        subtitle = "${bootstrap.followedArtists.size} seguindo",
        onClick = remember(page) { { page.value = LibraryView.ARTISTS } },
    )
    SiteLibraryLink(
        icon = "↺",
        title = "Ouvidos",
        subtitle = "Seu histórico",
        onClick = remember(page) { { page.value = LibraryView.HISTORY } },
    )
    // Albums is the only link hidden when empty; the others always show, even with a zero count.
    if (bootstrap.savedAlbums.isNotEmpty()) {
        SiteLibraryLink(
            icon = "▣",
            title = "Álbuns",
            subtitle = "${bootstrap.savedAlbums.size} salvos",
            onClick = remember(page) { { page.value = LibraryView.ALBUMS } },
        )
    }
}
