/*
 * Wraps the import buttons in a labelled group for playlists from other services and passes the
 * same importState through unchanged.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.LibraryImportedGroup(importState: MutableState<Boolean>) {
    SiteGroup("IMPORTADAS", "De outros serviços") { LibraryImportButtons(importState) }
}
