/*
 * Draws the brand lockup image at one of two widths, always with a fixed 4:1 aspect ratio.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorberio.music.R

@Composable
fun OfficialMusicBrand(compact: Boolean) {
    // A width of 80dp gives a height of 20dp and 188dp gives 47dp, and Fit keeps the drawable's
    // proportions inside that box.
    Image(
        painter = painterResource(R.drawable.music_radio_brand_lockup),
        contentDescription = "DORBERIO Music",
        modifier = Modifier
            .width(if (compact) 80.dp else 188.dp)
            .aspectRatio(4f),
        contentScale = ContentScale.Fit
    )
}
