/*
 * Draws a link whose tap calls onBrowse with its title, "charts" and an empty string.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ChartsGlobalLink(onBrowse: (String, String, String) -> Unit) {
    SiteLibraryLink("↗", "Charts Global", "Descubra o que está em alta") { onBrowse("Charts Global", "charts", "") }
}
