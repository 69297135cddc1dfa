/*
 * Renders the followed artists from the bootstrap data as a titled section and passes each tapped
 * item to the caller's onItem callback.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection

@Composable
internal fun LazyItemScope.LibraryFollowedSection(bootstrap: Bootstrap, onItem: (CollectionItem) -> Unit) {
    Section(HomeSection("Artistas seguidos", bootstrap.followedArtists), onItem)
}
