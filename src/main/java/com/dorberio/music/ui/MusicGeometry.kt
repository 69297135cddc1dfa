/*
 * Holds fixed dp sizes for the navigation bar, both sidebar widths and the mobile and tablet
 * player heights.
 */
package com.dorberio.music.ui

import androidx.compose.ui.unit.dp

internal object MusicGeometry {
    val navigationHeight = 70.dp
    val compactSidebarWidth = 112.dp
    val sidebarWidth = 224.dp
    val mobilePlayerHeight = 72.dp
    val tabletPlayerHeight = 86.dp
}
