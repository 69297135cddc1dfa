package com.dorberio.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.playback.DorberioPlaybackService
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The import dialog, opened from the library (ana: Google / YouTube connected, Spotify not). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class ImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: DorberioPlaybackService

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
        scenario = AppHost.launch("https://app.example/?deep=library")
        AppHost.signIn(rule)
        tap("Importar playlist")
        AppHost.waitForText(rule, "Conectar")
    }

    // The media session of one test must go before the next test's service builds its own.
    @After
    fun tearDown() { scenario.close(); AppHost.release() }

    @Test
    fun providerPlaylistImportedShowsItsJobThenIsInTheLibrary() {
        tap("Escolher playlist")
        AppHost.waitForText(rule, "Road trip 2026")
        // onAllNodesWithText matches whole texts by default, so "Importar" doesn't hit "Importar
        // playlist" or "Importar todas".
        rule.onAllNodesWithText("Importar")[0].performClick()
        AppHost.waitForText(rule, "Processamento em segundo plano. Você pode fechar esta página.")
        AppHost.waitForText(rule, "Importações")
        // The next start reads bootstrap again: the finished import is one of the user's playlists.
        scenario.close()
        scenario = AppHost.launch("https://app.example/?deep=library")
        // After the restart, the library count includes the imported playlist.
        AppHost.waitForText(rule, "2 playlists")
        tap("Suas playlists")
        AppHost.waitForText(rule, "Road trip 2026")
    }

    @Test
    fun importAllQueuesEveryPlaylistOfTheAccount() {
        tap("Importar todas")
        AppHost.waitForText(rule, "2 playlists adicionadas à fila")
        AppHost.waitForText(rule, "IMPORTANDO · 40%")
        AppHost.waitForText(rule, "Road trip 2026")
        AppHost.waitForText(rule, "Estudo tranquilo")
    }

    @Test
    fun linkIsAnalysedThenImportedAndAPlainHttpLinkIsRefused() {
        // onNode needs exactly one node with a set-text action, the link field, and throws
        // otherwise.
        val link = rule.onNode(hasSetTextAction())
        link.performTextReplacement("http://music.youtube.example/playlist?list=PLyt-estudo")
        tap("Analisar")
        // The plain http link is refused with this message before anything is analysed.
        AppHost.waitForText(rule, "Cole um link HTTPS de playlist")
        link.performTextReplacement("https://music.youtube.example/playlist?list=PLyt-estudo")
        tap("Analisar")
        AppHost.waitForText(rule, "Estudo tranquilo")
        AppHost.waitForText(rule, "3 faixas")
        tap("Importar")
        AppHost.waitForText(rule, "Processamento em segundo plano. Você pode fechar esta página.")
        val jobs = StandIn.state().getJSONObject("users").getJSONObject("ana").getJSONArray("jobs")
        // The first recorded job must carry the list id taken from the pasted link.
        assertEquals("PLyt-estudo", jobs.getJSONObject(0).getString("source_id"))
    }

    /**
     * Waits for an exact match of text, then clicks the first matching node.
     */
    private fun tap(text: String) {
        AppHost.waitForText(rule, text)
        rule.onAllNodesWithText(text)[0].performClick()
    }
}
