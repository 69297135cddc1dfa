/*
 * Renders each object in the jobs array as a bold title, a muted status and percentage line, and a
 * divider.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONArray

// Shows each import job's title with its status and progress.
@Composable
internal fun ColumnScope.ImportPlaylistJobList(
    list: JSONArray,
) {
    val count = list.length()
    for (index in 0..<count) {
        // Non-object entries are skipped.
        val item = list.optJSONObject(index) ?: continue
        Text(text = item.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
        // Missing fields fall back to "" and 0, e.g. status "running" with progress 40 gives
        // "running · 40%".
        Text(text = item.optString("status") + " · " + item.optInt("progress") + "%", color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
        HorizontalDivider(color = Line)
    }
}
