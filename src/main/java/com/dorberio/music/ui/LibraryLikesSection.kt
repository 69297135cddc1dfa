/*
 * Shows the first ten likes as a section, turning each liked track into a CollectionItem of type
 * "track". Its see-all action switches the library page to LIKES.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.CollectionItem
import com.dorberio.music.data.HomeSection

@Composable
internal fun LazyItemScope.LibraryLikesSection(
    bootstrap: Bootstrap,
    page: MutableState<LibraryView>,
    onItem: (CollectionItem) -> Unit,
) {
    val liked = HomeSection(
        "Curtidas recentes",
        bootstrap.likes.take(10).map { track -> CollectionItem(track.id, track.title, track.artist, track.artwork, "track", bootstrap.likes, track.provider, track.artistId, track.albumId) },
    )
    Section(liked, onItem, { page.value = LibraryView.LIKES })
}
