/*
 * Renders a connection card for each of two import providers, "google_youtube" and "spotify", and
 * starts playlist loading or full imports from them. Connection status comes from the shared
 * accounts JSON. Button clicks write to the caller's MutableState holders (busy, error, selected
 * provider, loaded items) before launching work on the given scope, and the cards recompose from
 * those same holders. The busy flag set by either action disables both action buttons on every
 * connected card until it is cleared.
 */
package com.dorberio.music.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberio.music.MainActivity
import com.dorberio.music.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: every constructor parameter except model, context and scope is a
 * MutableState owned by the caller, so writes here show up wherever else those holders are read.
 */
internal class ImportPlaylistBoxContent(
  private val accounts: MutableState<JSONObject?>,
  private val scope: CoroutineScope,
  private val model: MainViewModel,
  private val context: Context,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val selectedProvider: MutableState<String?>,
  private val providerItems: MutableState<JSONArray?>,
  private val jobs: MutableState<JSONObject?>,
) {
  /**
   * Lays cards out against the width that the surrounding BoxWithConstraints measured, so it must
   * be called from inside one.
   */
  @Composable
  fun invoke(boxScope: BoxWithConstraintsScope) {
    // The comparison is strict, so exactly 700dp still counts as narrow.
    val wide = boxScope.maxWidth > 700.dp
    val accountColumns = if (wide) 2 else 1
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // chunked groups providers per row: at 800dp both share one row, while at 600dp each gets
      // its own row.
      listOf("google_youtube", "spotify").chunked(accountColumns).forEach { rowProviders ->
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            rowProviders.forEach { provider ->
              val label = if (provider == "spotify") "Spotify" else "Google / YouTube Music"
              val account = accounts.value
              // Connected only when items.<provider>.status is exactly "CONECTADA"; a missing
              // account, provider or status yields false, because optString returns an empty
              // string.
              val connected = account?.optJSONObject("items")?.optJSONObject(provider)?.optString("status") == "CONECTADA"
              // weight(1f) splits a row evenly between its cards, and a lone card in narrow mode
              // takes the full width.
              Column(
                modifier = Modifier.weight(1f).clip(SiteShape).background(SiteSurface).border(1.dp, Line, SiteShape).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
              ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                  Box(Modifier.size(44.dp).clip(ArtShape).background(Wine), contentAlignment = Alignment.Center) {
                    Text(if (provider == "spotify") "S" else "G", color = Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                  }
                  Column(Modifier.weight(1f)) {
                    Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp)
                    Text(if (connected) "Conta conectada" else "Conta não conectada", color = Muted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
                  }
                }
                // The click sets busy first so both buttons disable at once. It then clears
                // providerItems so the status text falls back to a loading message, and marks this
                // provider as the selected one before the loader writes results back into the same
                // holders.
                if (connected) {
                  SiteAction(
                    text = "Escolher playlist",
                    onClick = {
                      busy.value = true
                      error.value = null
                      selectedProvider.value = provider
                      providerItems.value = null
                      scope.launch {
                        importPlaylistProviderLoad(model, provider, providerItems, error, busy)
                      }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                  )
                  // Only the provider chosen last shows a status line, so switching cards moves
                  // the message.
                  if (selectedProvider.value == provider) {
                    val items = providerItems.value
                    // Branch order matters: busy is tested before items, so "searching" shows
                    // while loading even though items is still null at that point.
                    Text(
                      when {
                        busy.value -> "Buscando playlists desta conta…"
                        items == null -> "Carregando playlists…"
                        items.length() == 0 -> "Nenhuma playlist encontrada."
                        else -> "Playlists carregadas. Role para escolher."
                      },
                      color = Muted,
                      fontSize = 13.sp,
                      lineHeight = 18.sp,
                    )
                  }
                  // Also sets busy and clears error before the import runs. The coroutine receives
                  // accounts and jobs so that it can update them.
                  SiteAction(
                    text = "Importar todas",
                    onClick = {
                      busy.value = true
                      error.value = null
                      scope.launch { runImportAllProvider(scope, model, provider, error, accounts, jobs, busy) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    primary = true,
                    enabled = !busy.value,
                  )
                } else {
                  // A disconnected card only offers to connect, which opens an external site
                  // through a chooser restricted to browsable handlers.
                  SiteAction(
                    text = "Conectar",
                    onClick = {
                      val site = Uri.parse("https://music.vendor.example/?import=1")
                      val browser = Intent(Intent.ACTION_VIEW, site).addCategory(Intent.CATEGORY_BROWSABLE)
                      val chooser = Intent.createChooser(browser, "Conectar no navegador")
                      // Keep this app out of the chooser so the link opens in a browser.
                      chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf<Parcelable>(ComponentName(context, MainActivity::class.java)))
                      context.startActivity(chooser)
                    },
                    modifier = Modifier.fillMaxWidth(),
                  )
                }
              }
            }
          }
      }
    }
  }
}
