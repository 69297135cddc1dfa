package com.dorberio.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Decoration for the password field: placeholder text while empty, then the inner field.
internal class LoginPasswordPlaceholder(
	private val passState: MutableState<String>
) {
	@Composable
	fun invoke(inner: @Composable () -> Unit) {
			if (this.passState.value.isEmpty()) {
				Text(
					text = "Sua senha",
					color = Color(0xFF93868A),
					fontSize = 15.sp
				)
			}
			inner()
	}
}
