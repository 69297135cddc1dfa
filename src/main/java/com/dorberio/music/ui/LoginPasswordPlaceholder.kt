package com.dorberio.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Decoration for the password field: placeholder text while empty, then the inner field.
private class LoginPasswordPlaceholder(
	private val passState: MutableState<String>
) : Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit> {
	/**
	 * Ask the composer about inner only when the caller left its change bits unset, then record
	 * 0x4 for changed or 0x2 for unchanged.
	 */
	override fun invoke(inner: Function2<Composer, Int, Unit>, composer: Composer, changed: Int) {
		var changed = changed
		if ((changed and 0x6) == 0) {
			changed = changed or (if (composer.changedInstance(inner)) 0x4 else 0x2)
		}
		// Skip only when inner is known unchanged and the composer allows skipping.
		if ((changed and 0x13) == 0x12 && composer.skipping) {
			composer.skipToGroupEnd()
		} else {
			if (isTraceInProgress())
				traceEventStart(
					956686631,
					changed,
					-1,
					"com.dorberio.music.ui.LoginPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DorberioMusic.kt:152)"
				)

			// This group keeps the placeholder's appearing and vanishing from shifting the slots
			// of inner.
			composer.startReplaceGroup(252851377)
			if (this.passState.value.isEmpty()) {
				Text(
					text = "Sua senha",
					color = Color(0xFF93868A),
					fontSize = 15.sp
				)
			}
			composer.endReplaceGroup()
			// inner receives only its own change bits.
			inner.invoke(composer, changed and 0xE)
			if (isTraceInProgress()) traceEventEnd()
		}
	}
}
