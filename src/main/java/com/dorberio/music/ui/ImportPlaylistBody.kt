/*
 * Shows an analyzed playlist result in a column: its title in bold, then a fixed note that
 * processing continues in the background.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class ImportPlaylistBody(

    private val result: JSONObject
) {

    @Composable
    fun ColumnScope.invoke() {
        // optString gives an empty string when the title key is missing, so the bold line is left
        // blank rather than failing.
        val title = result.optString("title")

        Text(
            title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Processamento em segundo plano. Você pode fechar esta página.",
            color = Muted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}
