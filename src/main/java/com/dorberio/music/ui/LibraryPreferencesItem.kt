package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.setValue
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list item for the preferences group. The reset flag is a MutableState held by the caller,
 * so a tap here is seen by every other reader of that state.
 */
internal class LibraryPreferencesItem(
    private val reset: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int, ) {
        val dirty = changed
        // Bits 0x11 equal to 16 mean no argument changed. If the composer is also skipping, the
        // previous output is reused and the body does not run.
        if (changed and 0x11 == 16 && composer!!.skipping) {
            composer!!.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -150764096,
                    dirty,
                    -1,
                    "com.dorberio.music.ui.Library.<anonymous>.<anonymous>.<anonymous> (DorberioMusic.kt:1174)",
                )
            }
            val reset = reset
            SiteGroup(
                "PREFERÊNCIAS",
                "Renove suas descobertas",
                0,
                rememberComposableLambda(-1800261606, true, {
                    columnScope: ColumnScope?, innerComposer: Composer?, innerChanged: Int, ->
                    val innerDirty: Int = innerChanged
                    if (innerChanged and 0x11 == 16 && innerComposer!!.skipping) {
                        innerComposer!!.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(
                                -1800261606,
                                innerDirty,
                                -1,
                                "com.dorberio.music.ui.Library.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DorberioMusic.kt:1176)",
                            )
                        }
                        // Delegated access reads and writes go straight through the shared reset
                        // state, so setting it to true recomposes everything that reads it.
                        var resetRequested by reset
                        // The button is disabled while resetRequested is true, so repeated taps
                        // cannot request the reset a second time.
                        SiteAction(
                            text = "Renovar Descobertas",
                            onClick = {
                                resetRequested = true
                            },
                            modifier = null,
                            playing = false,
                            enabled = !resetRequested,
                            contentDescription = null,
                            innerComposer,
                            0,
                            60,
                        )
                        // Closes the trace section opened above, only when tracing is active.
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                }, composer, 54),
                composer,
                3126,
                4,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
