/*
 * Shows text in the Muted color inside a lazy list item.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ExploreItemText(text: String) { Text(text, color = Muted) }
