/*
 * Draws one track as a clickable, bordered row whose layout depends on the width of the enclosing
 * BoxWithConstraints scope passed to invoke. The caller supplies the click handler, an optional
 * position number, the track, and an optional view model and Bootstrap snapshot. The like and menu
 * controls appear only when both vm and data are present. The menu button only sets the shared
 * menu state to true and leaves the menu itself to whoever reads that state.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorberio.music.MainViewModel
import com.dorberio.music.data.Bootstrap
import com.dorberio.music.data.Track

// Content of a track row, laid out inside BoxWithConstraints; wide layouts also show the like button and duration.
internal class TrackRowSlot(
    private val onClick: () -> Unit,
    private val number: Int?,
    private val track: Track,
    private val vm: MainViewModel?,
    private val data: Bootstrap?,
    private val menu: MutableState<Boolean>,
) {
    @Composable fun invoke(scope: BoxWithConstraintsScope): Unit = with(scope) {
        // Only widths strictly above 700.dp count as wide, so exactly 700.dp gets the narrow
        // layout.
        val large = maxWidth > 700.dp
        // Clipping comes before clickable, so the click ripple stays inside ArtShape, and the
        // border is drawn with the same shape.
        Row(Modifier.fillMaxWidth().heightIn(min = 66.dp).clip(ArtShape).clickable { onClick() }.border(BorderStroke(0.5.dp, Line.copy(alpha = .35f)), ArtShape).padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            if (number != null) Text(number.toString(), Modifier.width(22.dp), color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
            AsyncImage(track.artwork, track.title, Modifier.size(if (large) 48.dp else 44.dp).clip(ArtShape).background(Panel2), contentScale = ContentScale.Crop)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(track.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The album is appended only when it is not blank, giving "Artist · Album"; a
                // blank album leaves just the artist.
                Text(track.artist + if (track.album.isBlank()) "" else " · ${track.album}", Modifier.padding(top = 3.dp), color = Muted, fontSize = 12.sp, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            if (large && vm != null && data != null) {
                // A like matches only on both id and provider, so the same id from another
                // provider does not count.
                val liked = data.likes.any { it.id == track.id && it.provider == track.provider }
                // The toggle sends the negation of liked from this composition; the icon changes
                // only when data recomposes with updated likes.
                Box(Modifier.size(40.dp).clickable { vm.mutate { setLike(track, !liked) } }, contentAlignment = Alignment.Center) { MusicIcon(if (liked) "heart-filled" else "heart", Modifier.size(22.dp), if (liked) Red else Muted) }
            }
            // Unlike the like button, the menu button shows at any width.
            if (vm != null && data != null) Text("•••", Modifier.size(40.dp).clickable { menu.value = true }.wrapContentSize(), color = Muted, fontSize = 15.sp)
            // Minutes are not split into hours: 245 gives "4:05" and 3725 gives "62:05". A zero or
            // negative duration hides the label.
            if (large && track.duration > 0) Text("${track.duration / 60}:${(track.duration % 60).toString().padStart(2, '0')}", color = Muted, fontSize = 12.sp)
        }
    }
}
