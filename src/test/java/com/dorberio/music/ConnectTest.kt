/*
 * Drives the remote-device feature end to end through the UI and checks each result against the
 * JSON that StandIn.state() exposes. setUp plays a track locally and opens the expanded player. It
 * then hands playback to "Caixa da Sala" and waits until the remote screen shows and the local
 * player pauses, so every test starts on a live remote session. The tests act through buttons,
 * sliders and the volume key, then poll the user's "connect" object and "connect_log" with until,
 * which pumps the app between checks. player needs the bound service to hold exactly one session,
 * which is why tearDown releases it.
 */
package com.dorberio.music

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.data.SecureSessionStore
import com.dorberio.music.playback.DorberioPlaybackService
import org.json.JSONObject
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PacedAudioTrack::class])
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var service: DorberioPlaybackService
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * single() throws unless the service holds exactly one session, so a session left over from an
     * earlier test fails here.
     */
    private val player: Player get() = service.sessions.single().player

    /** Signed in, "Café Coado" playing on this phone, the expanded player open, then moved to "Caixa da Sala". */
    @Before
    fun setUp() {
        // Dispatchers.Main keeps the handler of the first test's main looper; the controller checks its own.
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
        StandIn.reset()
        service = AppHost.bindPlaybackService()
        scenario = AppHost.launch()
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Tocadas recentemente")
        // The first "Café Coado" node is the home card, which starts local playback.
        rule.onAllNodesWithText("Café Coado").onFirst().performClick()
        until("local playing") { player.isPlaying }
        // The last "Café Coado" node is the mini player; clicking it opens the expanded player,
        // which holds the device button.
        rule.onAllNodesWithText("Café Coado").onLast().performClick()
        // More than one "Dispositivo" node is taken as the sign that devices were polled, so the
        // picker has a list to show.
        until("devices polled") { rule.onAllNodesWithContentDescription("Dispositivo").fetchSemanticsNodes().size > 1 }
        press("Dispositivo")
        AppHost.waitForText(rule, "Caixa da Sala")
        click("Caixa da Sala")
        until("remote shown") { "DORBERIO CONNECT" in AppHost.screenTexts(rule) }
        assertEquals("dev-ana-sala", session().getString("target"))
        // Handing over pauses the local player, so only the remote session is playing when a test
        // starts.
        until("local paused") { !player.playWhenReady }
    }

    @After
    fun tearDown() { scenario.close(); AppHost.release(); Dispatchers.resetMain() }

    private fun until(what: String, ms: Long = 20_000, done: () -> Boolean) {
        var left = ms
        while (!done()) {
            check(left > 0) { "$what not reached; screen: ${AppHost.screenTexts(rule)} log=${ana().getJSONArray("connect_log")} req=${StandIn.state().getJSONArray("requests").let { r -> (0 until r.length()).map { r.getJSONObject(it) }.filter { !it.getString("path").contains("standin") && !it.getString("path").contains("devices") }.takeLast(12) }}" }
            AppHost.idleFor(100); Thread.sleep(10); left -= 110
        }
        rule.waitForIdle()
    }

    /**
     * press takes the first node with a description and click takes the last node with a text.
     * Both fire the OnClick action directly rather than a touch, so the node need not be on
     * screen.
     */
    private fun press(d: String) { rule.onAllNodesWithContentDescription(d).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun click(text: String) { rule.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun ana() = StandIn.state().getJSONObject("users").getJSONObject("ana")
    private fun session(): JSONObject = ana().getJSONObject("connect")
    /**
     * Extrapolates the remote position: position_ms plus the time since anchor, which is read as
     * seconds. With position_ms 3_000 and anchor 1_000.0, at 1_001_500 ms now it gives 3_000 +
     * 1_001_500 − 1_000_000 = 4_500.
     */
    private fun remotePosition() = session().let { it.getLong("position_ms") + System.currentTimeMillis() - (it.getDouble("anchor") * 1000).toLong() }
    /**
     * index counts over every node with a SetProgress action; these tests use 0 for the seek bar
     * and 1 for the volume slider.
     */
    private fun slider(index: Int, value: Float) =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    /**
     * Calls the activity's onKeyDown directly with a volume-up press, so the key goes through the
     * activity's own handling.
     */
    private fun volumeKey() = scenario.onActivity { it.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) }

    @Test
    fun transferShowsTheDeviceActiveAndThisPhoneTakesItBack() {
        AppHost.waitForText(rule, "Caixa da Sala")
        // active_device_id in the playback object names the device that owns playback.
        assertEquals("dev-ana-sala", ana().getJSONObject("playback").getString("active_device_id"))
        // Letting the remote run past 4 s gives its extrapolated position a clear value to compare
        // against after the handover.
        until("remote plays on") { remotePosition() > 4_000 }
        val at = remotePosition()
        press("Dispositivo")
        click("Este telefone")
        AppHost.waitForText(rule, "TOCANDO AGORA")
        until("remote session ended") { ana().isNull("connect") }
        until("the remote track plays here") { player.isPlaying && player.currentMediaItem?.mediaId?.endsWith("cafeColado4") == true }
        // The local player must resume near the remote position: with at = 4_500 it must lie in
        // 2_500..9_500.
        assertTrue("at ${player.currentPosition}, remote was at $at", player.currentPosition in at - 2_000..at + 5_000)
        val phone = SecureSessionStore(ApplicationProvider.getApplicationContext()).deviceId()
        until("this phone owns playback") { ana().getJSONObject("playback").getString("active_device_id") == phone }
        // Six more seconds of polling must not pull the screen back to the remote view.
        AppHost.idleFor(6_000) // polls on
        AppHost.waitForText(rule, "TOCANDO AGORA")
    }

    @Test
    fun theRemoteQueueOnItsLastTrackIsExtended() {
        val size = session().getJSONArray("queue").length()
        // Presses next until queue_index is the last index; each press first waits for the index
        // to grow. With a one-item queue the loop never runs.
        while (session().getInt("queue_index") < size - 1) {
            val index = session().getInt("queue_index")
            press("Próxima faixa")
            until("remote next") { session().getInt("queue_index") > index }
        }
        until("remote queue extended") { session().getJSONArray("queue").length() > size }
        assertEquals("extend", ana().getJSONArray("connect_log").let { it.getJSONObject(it.length() - 1) }.getString("action"))
    }

    @Test
    fun playPauseAndSeekReachTheRemoteSession() {
        rule.onAllNodesWithContentDescription("Pausar").onLast().performSemanticsAction(SemanticsActions.OnClick)
        until("remote paused") { !session().getBoolean("is_playing") }
        // The play button appears only once the UI shows the paused state, so the test waits for
        // it before clicking.
        until("play button") { rule.onAllNodesWithContentDescription("Reproduzir").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Reproduzir").onLast().performSemanticsAction(SemanticsActions.OnClick)
        until("remote playing") { session().getBoolean("is_playing") }
        slider(0, 30_000f)
        // 30_000 on the seek bar must land within 30_000..31_000 ms.
        until("remote seek") { session().getLong("position_ms") in 30_000..31_000 }
    }

    @Test
    fun sliderAndVolumeKeyChangeTheRemoteVolume() {
        slider(1, 80f)
        until("slider volume") { session().getInt("volume") == 80 }
        volumeKey()
        // One volume-up press is expected to add 5, from 80 to 85.
        until("key volume") { session().getInt("volume") == 85 }
        slider(1, 100f)
        until("volume 100") { session().getInt("volume") == 100 }
        // Lets pending volume commands land before the log length is taken.
        AppHost.idleFor(1_500)
        val sent = ana().getJSONArray("connect_log").length()
        volumeKey()
        AppHost.idleFor(1_500)
        // At 100 a further volume-up press must send nothing: the connect log keeps its length.
        assertEquals(sent, ana().getJSONArray("connect_log").length())
    }

    @Test
    fun pickingATrackReplacesTheRemoteQueue() {
        // Minimizing shows home again, where picking "Cidade Neon" must replace the remote queue.
        press("Minimizar player")
        rule.onAllNodesWithText("Cidade Neon").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        until("remote queue replaced") {
            val s = session()
            // The entry at queue_index must carry the picked track's provider id.
            s.getJSONArray("queue").getJSONObject(s.getInt("queue_index")).getString("provider_track_id") == "cidadeNeon9"
        }
        assertEquals("replace", ana().getJSONArray("connect_log").let { it.getJSONObject(it.length() - 1).getString("action") })
    }
}
