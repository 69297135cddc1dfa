/*
 * Walks the library features through the UI. It covers artist and album pages and the back trail,
 * saving, following and liking. It also covers playlists, the home "ver tudo" page and the reset
 * of recommendations. Each test starts signed in on home with "Álbuns para você" shown and acts
 * through tap, tapCard and the "•••" row menus. Results are checked on screen, often through the
 * counts in library headers, and where it matters in the user's lists in StandIn.state(). The
 * helpers wait up to 20 s and fail with the screen texts, so a miss reports what was shown.
 */
package com.dorberio.music

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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

/** Entity pages, save / follow, track actions, library pages, playlists, reset of recommendations. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class LibraryTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: DorberioPlaybackService

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
        scenario = AppHost.launch()
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Álbuns para você")
    }

    // The media session of one test must go before the next test's service builds its own.
    @After
    fun tearDown() { scenario.close(); AppHost.release() }

    @Test
    fun artistThenAlbumFromHomeAndBackThroughTheTrail() {
        // Cards are matched by title and subtitle together, which tells an artist card apart from
        // other cards with the same title.
        tapCard("Trio Maré", "Artista")
        AppHost.waitForText(rule, "Seguir")
        tapCard("Beira-Mar", "Trio Maré")
        AppHost.waitForText(rule, "Samba da Lua Cheia")
        AppHost.waitForText(rule, "Salvar")
        // Substring match, since the back control reads "‹ Voltar".
        tap("Voltar", substring = true)
        AppHost.waitForText(rule, "Seguir")
        tap("Voltar", substring = true)
        AppHost.waitForText(rule, "Álbuns para você")
    }

    @Test
    fun savedAlbumShowsUnderAlbums() {
        tapCard("Beira-Mar", "Trio Maré")
        tap("Salvar")
        AppHost.waitForText(rule, "Salvo")
        tap("Biblioteca")
        // The library header count must include the saved album.
        AppHost.waitForText(rule, "2 salvos")
        tap("Álbuns")
        waitFor(card("Beira-Mar", "Trio Maré"))
    }

    @Test
    fun followedArtistShowsUnderArtists() {
        tapCard("Trio Maré", "Artista")
        tap("Seguir")
        AppHost.waitForText(rule, "Seguindo")
        tap("Biblioteca")
        AppHost.waitForText(rule, "2 seguindo")
        tap("Artistas")
        waitFor(card("Trio Maré", "Artista"))
    }

    @Test
    fun likedTrackShowsUnderLikesThenUnliked() {
        tapCard("Beira-Mar", "Trio Maré")
        AppHost.waitForText(rule, "Samba da Lua Cheia")
        // "•••" menus are indexed by their order in the tree; index 2 is the row liked here, which
        // must then show under likes.
        rule.onAllNodesWithText("•••")[2].performClick()
        tap("Curtir")
        tap("Biblioteca")
        AppHost.waitForText(rule, "3 faixas")
        tap("Curtidas")
        AppHost.waitForText(rule, "Samba da Lua Cheia")
        rule.onAllNodesWithText("•••")[0].performClick()
        tap("Remover das curtidas")
        gone("Samba da Lua Cheia")
        assertEquals(2, StandIn.state().getJSONObject("users").getJSONObject("ana").getJSONArray("likes").length())
    }

    @Test
    fun createPlaylistAddTrackAndOpenIt() {
        tap("Biblioteca")
        tap("Suas playlists")
        val name = rule.onNode(hasSetTextAction())
        // A name of blanks must leave "Criar" disabled; only a real name enables it.
        name.performTextReplacement("   ")
        rule.onNodeWithText("Criar").assertIsNotEnabled()
        name.performTextReplacement("Viagem")
        tap("Criar")
        // The new playlist opens with zero tracks.
        AppHost.waitForText(rule, "Ana Souza · 0 faixas")
        tap("Ouvidas recentemente")
        AppHost.waitForText(rule, "A–Z")
        tap("Início")
        tapCard("Beira-Mar", "Trio Maré")
        AppHost.waitForText(rule, "Samba da Lua Cheia")
        rule.onAllNodesWithText("•••")[2].performClick()
        tap("Adicionar à playlist")
        tap("Viagem")
        tap("Biblioteca")
        tap("Suas playlists")
        // The playlist's line now counts one track.
        AppHost.waitForText(rule, "Ana Souza · 1 faixa")
        tap("Viagem")
        AppHost.waitForText(rule, "Samba da Lua Cheia")
        assertEquals(2, StandIn.state().getJSONObject("users").getJSONObject("ana").getJSONArray("playlists").length())
    }

    @Test
    fun trackRemovedFromUserPlaylist() {
        tap("Biblioteca")
        tap("Suas playlists")
        tap("Para correr")
        AppHost.waitForText(rule, "Asfalto Quente")
        rule.onAllNodesWithText("•••")[0].performClick()
        tap("Remover da playlist")
        gone("Asfalto Quente")
        AppHost.waitForText(rule, "1 faixa")
        tap("Biblioteca")
        tap("Suas playlists")
        AppHost.waitForText(rule, "Ana Souza · 1 faixa")
        val ana = StandIn.state().getJSONObject("users").getJSONObject("ana")
        // The first stored playlist must be left with one track.
        assertEquals(1, ana.getJSONArray("playlists").getJSONObject(0).getJSONArray("tracks").length())
    }

    @Test
    fun homeViewAllShowsTheWholeSection() {
        tap("ver tudo")
        AppHost.waitForText(rule, "‹ Voltar")
        waitFor(card("Cidade Neon (Clipe Oficial)", "Os Cajus"))
    }

    @Test
    fun confirmedResetIsPosted() {
        tap("Biblioteca")
        tap("Renovar Descobertas")
        tap("Limpar afinidades")
        AppHost.waitForText(rule, "Descobertas renovadas")
        assertEquals(1, StandIn.state().getJSONObject("users").getJSONObject("ana").getJSONArray("reco_resets").length())
    }

    /**
     * In the merged semantics tree a clickable card holds its children's texts, so one node
     * carries both title and subtitle.
     */
    private fun card(title: String, subtitle: String) = hasText(title) and hasText(subtitle) and hasClickAction()

    private fun waitFor(matcher: SemanticsMatcher) {
        // waitUntil throws on timeout; runCatching turns that into a check failure that lists what
        // the screen shows.
        val found = runCatching { rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() } }
        check(found.isSuccess) { "${matcher.description} not on screen; the screen shows: ${AppHost.screenTexts(rule)}" }
    }

    private fun tapCard(title: String, subtitle: String) {
        waitFor(card(title, subtitle))
        // Several nodes may match; the first one is clicked.
        rule.onAllNodes(card(title, subtitle))[0].performClick()
    }

    /**
     * With substring set, a label that only contains text also matches.
     */
    private fun tap(text: String, substring: Boolean = false) {
        AppHost.waitForText(rule, text, substring = substring)
        rule.onAllNodesWithText(text, substring = substring)[0].performClick()
    }

    private fun gone(text: String) {
        // Waits until no node has exactly this text.
        val done = runCatching { rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() } }
        check(done.isSuccess) { "\"$text\" still on screen: ${AppHost.screenTexts(rule)}" }
    }
}
