/*
 * Drives the radio screens on a tall Robolectric screen through a compose rule that attaches to
 * whatever activity is running. Each test resets StandIn, binds the playback service, then opens
 * MainActivity on the radios deep link and signs in. openRadios returns only after the count line
 * reads eight of eight. waitForPlayer then polls the first media session's player until the wanted
 * station reaches the wanted play state. Every scenario a test opens is added to scenarios, and
 * tearDown closes them all before AppHost.release.
 */
package com.dorberio.music

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.playback.DorberioPlaybackService
import com.dorberio.music.radio.NativeRadiosActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so that every station card of the lazy grid is composed.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp", shadows = [PacedAudioTrack::class])
class RadiosTest {
    /**
     * The empty rule starts no activity of its own, so it finds the content of whichever scenario
     * AppHost.launch or ActivityScenario.launch opened.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var service: DorberioPlaybackService
    /**
     * Covers MainActivity, NativeRadiosActivity and relaunches alike, so tearDown can close each
     * one even when a test fails partway.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun tearDown() {
        // Some scenarios are already closed by the test itself; runCatching keeps a close that
        // throws from skipping the rest or AppHost.release.
        scenarios.forEach { runCatching { it.close() } }
        AppHost.release()
    }

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
    }


    private fun openRadios(): ActivityScenario<MainActivity> {
        val scenario = AppHost.launch("https://app.example/?deep=radios").also { scenarios += it }
        AppHost.signIn(rule)
        // Eight of eight means the full, unfiltered list has loaded, so later steps find every
        // card.
        AppHost.waitForText(rule, "8 de 8 emissoras")
        return scenario
    }

    /**
     * first() throws if the service holds no session yet, which fails the test instead of waiting.
     */
    private fun player(): Player = service.sessions.first().player

    /** Lets the player's clock and loader threads run until the service's player holds [id], playing or paused. */
    private fun waitForPlayer(id: String, playing: Boolean) {
        // The budget is in milliseconds, and each round costs 110 of it: about 182 rounds before
        // check fails with the diagnostic.
        var left = 20_000L
        // Both isPlaying and playWhenReady must match, so a buffering player, which wants to play
        // but is not yet playing, does not count as either state.
        while (player().currentMediaItem?.mediaId != id || player().isPlaying != playing || player().playWhenReady != playing) {
            check(left > 0) { "player: ${player().currentMediaItem?.mediaId} playing=${player().isPlaying} state=${player().playbackState}; screen: ${AppHost.screenTexts(rule)}" }
            AppHost.idleFor(100); Thread.sleep(10); left -= 110
        }
        // Lets the compose tree catch up with the new player state before the test reads labels
        // such as the live-pause text.
        rule.waitForIdle()
    }

    /**
     * substring = true lets the description carry more text after the name. An action on it still
     * needs exactly one matching node.
     */
    private fun card(name: String) = rule.onNodeWithContentDescription("Emissora $name", substring = true)

    @Test
    fun radiosViewListsTheStationsAndFiltersByStateAndSearch() {
        openRadios()
        AppHost.waitForText(rule, "Paulista FM")
        AppHost.waitForText(rule, "Pampa FM")
        rule.onNodeWithText("Todos os estados").performClick()
        // The state option is scrolled into view before the click; with only SP selected, two of
        // the eight stations remain.
        rule.onNodeWithText("SP").performScrollTo().performClick()
        AppHost.waitForText(rule, "2 de 8 emissoras")
        check("Pampa FM" !in AppHost.screenTexts(rule)) { "state filter kept Pampa FM" }
        rule.onNodeWithText("SP").performClick()
        rule.onNodeWithText("Todos os estados").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("forró")
        AppHost.waitForText(rule, "2 de 8 emissoras")
        // Only texts ending in " FM" are kept, so the order of the two matching station names is
        // compared without the other screen texts.
        assertEquals(listOf("Frevo FM", "Litoral FM"), AppHost.screenTexts(rule).filter { it.endsWith(" FM") })
    }

    @Test
    fun tuningAStationPlaysItThroughTheServiceAndPauseStopsIt() {
        openRadios()
        card("Serra FM").performClick()
        waitForPlayer("dorberio-radio:serra-fm", playing = true)
        // The playback record StandIn keeps for user ana must name the Android radio as its
        // source.
        assertEquals("Android Radio", StandIn.state().getJSONObject("users").getJSONObject("ana").getJSONObject("playback").getString("source_context"))
        AppHost.waitForText(rule, "● AO VIVO · PAUSAR")
        // A second tap on the card that is playing pauses it rather than retuning.
        card("Serra FM").performClick()
        waitForPlayer("dorberio-radio:serra-fm", playing = false)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("● AO VIVO · PAUSAR").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aFavouriteSurvivesARestartAndShowsInTheLibrary() {
        val first = openRadios()
        // The favourite button is picked by its ancestor card. The unmerged tree is needed because
        // the card's merged semantics fold the button's description into it.
        rule.onNode(hasContentDescription("Adicionar às favoritas") and hasAnyAncestor(hasContentDescription("Emissora Baía FM", substring = true)), useUnmergedTree = true)
            .performClick()
        rule.waitForIdle()
        // Closing the first activity and launching a second one shows the favourite is kept
        // outside that activity.
        first.close()
        scenarios += AppHost.launch("https://app.example/?deep=library")
        AppHost.waitForText(rule, "1 emissora")
        rule.onNodeWithText("Rádios favoritas").performClick()
        AppHost.waitForText(rule, "Baía FM")
        check("Paulista FM" !in AppHost.screenTexts(rule))
    }

    @Test
    fun nativeRadiosActivityListsTunesAndHandsOffToMainActivity() {
        // Signs in through MainActivity first, because NativeRadiosActivity is launched with no
        // sign-in step.
        openRadios().close()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val radios = ActivityScenario.launch<NativeRadiosActivity>(Intent(app, NativeRadiosActivity::class.java)).also { scenarios += it }
        AppHost.waitForText(rule, "Rádio Carioca")
        rule.onNodeWithContentDescription("Sintonizar Rádio Carioca").performClick()
        waitForPlayer("dorberio-radio:carioca-am", playing = true)
        rule.onNodeWithContentDescription("Pausar rádio").performClick()
        waitForPlayer("dorberio-radio:carioca-am", playing = false)
        rule.onNodeWithContentDescription("Reproduzir rádio").performClick()
        waitForPlayer("dorberio-radio:carioca-am", playing = true)
        rule.onNodeWithText("Biblioteca").performClick()
        lateinit var next: Intent
        // Robolectric records the intent the activity started. isFinishing shows it closed itself
        // when handing off.
        radios.onActivity { next = shadowOf(it).nextStartedActivity; check(it.isFinishing) }
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("library", next.data?.getQueryParameter("deep"))
        // Launching with the handed-off intent proves it opens the library view.
        scenarios += ActivityScenario.launch<MainActivity>(next)
        AppHost.waitForText(rule, "Sua coleção")
    }
}
