/*
 * Draws a link that calls onBrowse with its title, "charts" and an empty string.
 */
package com.dorberio.music.ui

import androidx.compose.runtime.Composable

@Composable
internal fun TrendingBrazilLink(onBrowse: (String, String, String) -> Unit) {
    SiteLibraryLink("↗", "Em alta no Brasil", "O que está movimentando o país") { onBrowse("Em alta no Brasil", "charts", "") }
}
