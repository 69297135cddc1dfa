/*
 * Wraps the user's own-creation links in a labelled group and hands the bootstrap data and the
 * shared page state to LibraryOwnLinks.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorberio.music.data.Bootstrap

@Composable
internal fun LazyItemScope.LibraryOwnGroup(bootstrap: Bootstrap, page: MutableState<LibraryView>) {
    SiteGroup("PRÓPRIAS", "Suas criações") { LibraryOwnLinks(bootstrap, page) }
}
