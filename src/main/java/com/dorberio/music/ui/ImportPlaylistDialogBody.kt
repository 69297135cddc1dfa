/*
 * Renders the import dialog's playlist list from providerItemsState, where null means the list has
 * not arrived yet and an empty array means the provider returned none. Otherwise each JSON object
 * in the array becomes a row with its artwork, name, owner and track count, plus an import button.
 * A button press sets busyState, clears errorState and launches runStartProviderImport in the
 * given scope, passing along the shared provider, job, account, jobs, error and busy states. While
 * busyState is true, every import button renders disabled.
 */
package com.dorberio.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Lists the provider's playlists, each with an "Importar" action.
@Composable
internal fun ColumnScope.ImportPlaylistDialogBody(
    providerItemsState: MutableState<JSONArray?>,
    scope: CoroutineScope,
    vm: MainViewModel,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedProviderState: MutableState<String?>,
    jobState: MutableState<JSONObject?>,
    accountsState: MutableState<JSONObject?>,
    jobsState: MutableState<JSONObject?>,
) {
    val items = providerItemsState.value
    // A null array is checked before the length, so the loading text shows instead of the
    // empty-list message.
    if (items == null) {
        Text("Carregando playlists…", color = Muted, fontSize = 13.sp)
    } else if (items.length() == 0) {
        Text("Nenhuma playlist disponível.", color = Muted, fontSize = 13.sp)
    } else {
        val count = items.length()
        for (index in 0..<count) {
            // optJSONObject yields null for entries that are not objects; those are skipped, so
            // one malformed entry does not stop the rest from rendering.
            val item = items.optJSONObject(index) ?: continue
            // optString returns an empty string when the key is absent, and a blank id disables
            // this row's button.
            val id = item.optString("external_playlist_id")
            Row(
                modifier = Modifier.fillMaxWidth().clip(ArtShape).background(Panel2).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing "artwork" key gives an empty model string, which leaves only the Panel
                // background in the 46dp box.
                AsyncImage(
                    model = item.optString("artwork"),
                    contentDescription = null,
                    modifier = Modifier.size(46.dp).clip(ArtShape).background(Panel),
                    contentScale = ContentScale.Crop,
                )
                // The weight makes the text column take the width left between the fixed-size
                // image and the button.
                Column(modifier = Modifier.weight(1.0f)) {
                    Text(
                        text = item.optString("name"),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp,
                        maxLines = 2,
                    )
                    Text(
                        text = item.optString("owner") + " · " + item.optInt("track_count") + " faixas",
                        color = Muted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                // Marks the dialog busy, clears the last error and runs the import in the background.
                val onImport: () -> Unit = remember(scope, vm, id) {
                    {
                        // The busy flag is set before the coroutine starts, so the next
                        // recomposition disables all buttons before the import runs.
                        busyState.value = true
                        errorState.value = null
                        scope.launch {
                            runStartProviderImport(scope, vm, id, selectedProviderState, jobState, accountsState, errorState, jobsState, busyState)
                        }
                    }
                }
                // Both conditions must hold: nothing is in progress and the row has a usable
                // playlist id.
                SiteAction(text = "Importar", onClick = onImport, primary = true, enabled = !busyState.value && id.isNotBlank())
            }
        }
    }
}
