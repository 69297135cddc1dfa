package com.dorberio.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dorberio.music.data.CollectionItem

/**
 * Row content for each playlist collection. onItem receives the tapped item.
 */
class LibraryItemRow(
    private val items: List<CollectionItem>,
    private val onItem: Function1<CollectionItem, Unit>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int,
    ) {
        sourceInformation(composer!!, "C178@8826L22:LazyDsl.kt#428nma")
        // Mark which of the scope and index arguments changed since the last composition
        var dirty = if (changed and 0x6 == 0)
            // Bit 0x4 marks scope as changed and 0x2 as unchanged. This is checked only when the
            // caller left both bits unset.
            changed or (if (composer.changed(scope)) 0x4 else 0x2)
        else
            changed
        if (changed and 0x30 == 0) {
            // Same scheme for index: 0x20 means changed, 0x10 means unchanged.
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when scope and index are both marked unchanged (pattern 0x92)
        // and bit 0x1 is clear.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1723269525)
            composer.startReplaceGroup(-1633490746)
            // The click lambda is rebuilt only when onItem or the item instance changes, so
            // otherwise the row keeps the same callback.
            val invalid = composer.changed(onItem) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = LibraryItemAction(onItem, item)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            PlaylistCollectionRow(
                item,
                onClick,
                composer,
                0,
            )
            // Closes the group opened by the first startReplaceGroup. Start and end calls must
            // stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
