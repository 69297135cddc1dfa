/*
 * Groups the saved-collection links under a labelled header. It passes bootstrap, the shared page
 * state and the favourite radio set straight through to LibrarySavedLinks.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorberio.music.data.Bootstrap

@Composable
internal fun LazyItemScope.LibrarySavedGroup(
    bootstrap: Bootstrap,
    page: MutableState<LibraryView>,
    radioFavorites: Set<String>,
) {
    SiteGroup("SALVAS", "Seu acervo do catálogo") { LibrarySavedLinks(bootstrap, page, radioFavorites) }
}
