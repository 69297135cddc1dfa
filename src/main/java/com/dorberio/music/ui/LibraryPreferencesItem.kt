/*
 * Shows a preferences group whose single action sets the shared reset flag to true. That action
 * gets enabled = false while the flag is true, so enabling it again depends on whoever owns reset
 * setting it back to false.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class LibraryPreferencesItem(
    private val reset: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            SiteGroup(
                "PREFERÊNCIAS",
                "Renove suas descobertas",
            ) {
                        // Reading and assigning this delegated variable reads and writes
                        // reset.value directly.
                        var resetRequested by reset
                        SiteAction(
                            text = "Renovar Descobertas",
                            onClick = {
                                resetRequested = true
                            },
                            enabled = !resetRequested,
                        )
            }
    }
}
