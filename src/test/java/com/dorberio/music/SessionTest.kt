/*
 * Covers sign-in and the stored session across launches. Each test resets StandIn and binds the
 * playback service, and tearDown releases it. signInAndClose signs in on one launch and closes it,
 * so the next launch starts from the kept session. The late-answer tests set a delay on StandIn,
 * sign out, then sleep past that delay and check that the sign-in form is still showing.
 */
package com.dorberio.music

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.dorberio.music.playback.DorberioPlaybackService
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign-in, the stored session across launches, logout, expiry, the offline start and deep links. */
@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var service: DorberioPlaybackService

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
    }

    /** Releases the media session, whose id must be unique in the next test. */
    @After
    fun tearDown() = AppHost.release()

    /** Signs in through the form on a first launch, waits for home and closes the activity. */
    private fun signInAndClose() {
        // use closes the scenario when the block ends, so only the stored session carries into the
        // next launch.
        AppHost.launch().use {
            AppHost.signIn(rule)
            AppHost.waitForText(rule, "Tocadas recentemente")
        }
    }

    /**
     * Exact equality, so "Entrar" must be a whole text on screen, not part of a longer one.
     */
    private fun onScreen(text: String) = AppHost.screenTexts(rule).any { it == text }

    @Test
    fun emptyFieldIsRefused() {
        AppHost.launch()
        AppHost.waitForText(rule, "Entrar")
        // Tapping sign-in with both fields empty must give the validation message.
        rule.onNodeWithText("Entrar").performClick()
        AppHost.waitForText(rule, "Informe usuário e senha")
    }

    @Test
    fun storedSessionSurvivesARestartAndLogoutEndsIt() {
        signInAndClose()
        AppHost.launch()
        AppHost.waitForText(rule, "Tocadas recentemente")
        // After a second of idling, the relaunch has had time to refresh, and it must not have
        // brought back the sign-in form.
        AppHost.idleFor(1_000)
        rule.waitForIdle()
        assertFalse(onScreen("Entrar"))
        AppHost.waitForText(rule, "Tocadas recentemente")
        rule.onNodeWithText("Sair").performClick()
        AppHost.waitForText(rule, "Entrar")
    }

    /** "Sair" while the start's refresh still waits for the server: its late answer does not sign the user back in. */
    @Test
    fun logoutDuringTheStartsRefreshStaysSignedOut() {
        signInAndClose()
        // The delay is set only after the first sign-in, so only the relaunch's requests wait 3000
        // ms.
        StandIn.set("""{"delay_ms": 3000}""")
        AppHost.launch()
        AppHost.waitForText(rule, "Tocadas recentemente")
        rule.onNodeWithText("Sair").performClick()
        AppHost.waitForText(rule, "Entrar")
        // Sleeping 4000 ms outlasts the 3000 ms delay by a second, and the idling then lets the
        // late answer be handled before the checks.
        Thread.sleep(4_000)
        AppHost.idleFor(1_000)
        rule.waitForIdle()
        assertTrue(onScreen("Entrar"))
        assertFalse(onScreen("Tocadas recentemente"))
    }

    /** "Sair" once a like has reached the server and its bootstrap is still on its way: that answer does not sign the user back in. */
    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun logoutWhileALikeIsAnsweringStaysSignedOut() {
        AppHost.launch()
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Tocadas recentemente")
        rule.onNodeWithText("Buscar").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("nara vento")
        AppHost.idleFor(500)
        AppHost.waitForText(rule, "Nara Vento")
        // The first node holding both the name and "Artista" with a click action is the artist
        // result, not a track by that artist.
        rule.onAllNodes(hasText("Nara Vento") and hasText("Artista") and hasClickAction())[0].performClick()
        AppHost.waitForText(rule, "•••")
        // Counts the likes StandIn holds for AppHost.USER, so the test can tell when the like has
        // been recorded.
        val likes = { StandIn.state().getJSONObject("users").getJSONObject(AppHost.USER).getJSONArray("likes").length() }
        val before = likes()
        // The delay starts after the artist page has loaded, so only the like and what follows it
        // are slowed.
        StandIn.set("""{"delay_ms": 3000}""")
        rule.onAllNodesWithText("•••")[0].performClick()
        rule.onNodeWithText("Curtir").performClick()
        rule.onNodeWithText("Início").performClick()
        // Signs out only once the like has been counted, so the answer that follows it is still
        // pending.
        rule.waitUntil(10_000) { likes() > before }
        rule.onNodeWithText("Sair").performClick()
        AppHost.waitForText(rule, "Entrar")
        Thread.sleep(4_000)
        AppHost.idleFor(1_000)
        rule.waitForIdle()
        assertTrue(onScreen("Entrar"))
        assertFalse(onScreen("Tocadas recentemente"))
    }

    @Test
    fun expiredSessionReturnsToSignIn() {
        AppHost.launch()
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Tocadas recentemente")
        StandIn.expire()
        // Opening explore makes the next API call, which meets the expired session.
        rule.onNodeWithText("Explorar").performClick() // its categories are the next API call
        AppHost.waitForText(rule, "Sua sessão expirou. Entre novamente.")
        AppHost.waitForText(rule, "Entrar")
    }

    @Test
    fun serverDownShowsTheCachedHome() {
        signInAndClose()
        // With StandIn down, only the data saved by the earlier sign-in can fill home.
        StandIn.set("""{"down":true}""")
        AppHost.launch()
        AppHost.waitForText(rule, "Offline — mostrando os dados salvos")
        AppHost.waitForText(rule, "Tocadas recentemente")
    }

    @Test
    fun deepLinkOpensItsViewAtLaunchAndLater() {
        signInAndClose()
        AppHost.launch("https://app.example/?deep=search").onActivity { activity ->
            AppHost.waitForText(rule, "Faixas, artistas, álbuns e playlists para todos os momentos.")
            val link = Intent(ApplicationProvider.getApplicationContext<Application>(), MainActivity::class.java)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/?deep=explore"))
            // Delivers a second link to the running activity as a new intent, so the deep link is
            // handled after launch too.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link)
        }
        AppHost.waitForText(rule, "Descobrir sem limites")
    }
}
