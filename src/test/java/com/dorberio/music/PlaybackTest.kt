package com.dorberio.music

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.playback.DorberioPlaybackService
import org.junit.Assert.assertEquals
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.junit.Assert.assertTrue
import org.json.JSONObject
import androidx.test.core.app.ApplicationProvider
import com.dorberio.music.playback.SoundEffectDiagnostics
import com.dorberio.music.playback.WebPlaybackBridge
import org.junit.After
import org.junit.Before
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var service: DorberioPlaybackService
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * single() throws unless the service holds exactly one session, so a session left over from an
     * earlier test fails here.
     */
    private val player: Player get() = service.sessions.single().player

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
        scenario = AppHost.launch()
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Tocadas recentemente")
    }

    @After
    fun tearDown() { scenario.close(); AppHost.release() }

    /** Lets the player's clock and its loader threads run until [done], for at most [ms]. */
    private fun until(ms: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        // Each round idles 100 ms, sleeps 10 ms and charges 110 ms, so 20_000 allows at most 182
        // rounds and 6_000 at most 55. A failure reports the player's item, state, playing flag
        // and error.
        var left = ms
        while (!done()) {
            check(left > 0) { "$what not reached; player: item=${player.currentMediaItem?.mediaId} state=${player.playbackState} playing=${player.isPlaying} error=${player.playerError}" }
            AppHost.idleFor(100); Thread.sleep(10); left -= 110
        }
        rule.waitForIdle()
    }

    private fun playFromHome(title: String) {
        rule.onAllNodesWithText(title).onFirst().performClick()
        // Waiting on isPlaying means the stream has loaded and the clock runs before the test goes
        // on.
        until(what = "playing $title") { player.isPlaying }
    }

    /** Scrolls home (the first scrollable) to [section], then the card row that holds [title] to it. */
    private fun reveal(section: String, title: String) {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(section))
        val rows = rule.onAllNodes(hasScrollToNodeAction())
        // Index 0 is home itself, so drop(1) tries the other scrollables in order and stops at the
        // first that can scroll to title. Failed attempts are swallowed and the index found is not
        // used.
        rows.fetchSemanticsNodes().indices.drop(1).firstOrNull { runCatching { rows[it].performScrollToNode(hasText(title)) }.isSuccess }
    }

    /** Presses a button of the expanded player (it may lie below the fold of the small test screen). */
    private fun press(d: String) { rule.onAllNodesWithContentDescription(d).onLast().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }

    @Test
    fun aTrackFromHomePlaysAndIsReported() {
        playFromHome("Café Coado")
        // Media ids are provider:track; substringAfter(':') below keeps only the track part.
        assertEquals("youtube_music_experimental:cafeColado4", player.currentMediaItem?.mediaId)
        // Playing from home queues the tapped track followed by "Maré Alta".
        assertEquals(listOf("cafeColado4", "mareAlta001"), (0 until 2).map { player.getMediaItemAt(it).mediaId.substringAfter(':') })
        val at = player.currentPosition
        // The position must move more than 1 s past the sampled value.
        until(what = "position advancing") { player.currentPosition > at + 1_000 }
        until(what = "history and synced state") {
            val ana = StandIn.state().getJSONObject("users").getJSONObject("ana")
            ana.getJSONArray("history").getJSONObject(0).getString("track_id") == "cafeColado4" &&
                ana.getJSONObject("playback").optJSONObject("track")?.optString("provider_track_id") == "cafeColado4" &&
                ana.getJSONObject("playback").getBoolean("is_playing")
        }
        player.seekTo(58_000) // the 60 s stream ends; the player goes on to Maré Alta by itself
        until(what = "the next track reported") {
            // playback_started must appear twice in the blackbox, once for each track.
            ana().getJSONArray("history").getJSONObject(0).getString("track_id") == "mareAlta001" && blackbox().count { it == "playback_started" } == 2
        }
    }

    private fun ana() = StandIn.state().getJSONObject("users").getJSONObject("ana")

    @Test
    fun controlsActOnThePlayer() {
        playFromHome("Café Coado")
        rule.onAllNodesWithText("Café Coado").onLast().performClick() // the mini player opens the expanded one
        AppHost.waitForText(rule, "TOCANDO AGORA")
        press("Próxima faixa")
        // Next moves to index 1 and previous back to 0 of the two-item queue.
        until(what = "next") { player.currentMediaItemIndex == 1 }
        press("Faixa anterior")
        until(what = "previous") { player.currentMediaItemIndex == 0 }
        press("Pausar")
        until(what = "pause") { !player.playWhenReady }
        press("Reproduzir")
        until(what = "play") { player.isPlaying }
        // The first SetProgress node is the seek bar; the seek passes anywhere in 30_000..40_000,
        // since the clock runs on during until.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        until(what = "seek") { player.currentPosition in 30_000..40_000 }
        press("Ordem aleatória")
        until(what = "shuffle") { player.shuffleModeEnabled }
        press("Repetir")
        // One press of repeat is expected to reach REPEAT_MODE_ALL.
        until(what = "repeat") { player.repeatMode == Player.REPEAT_MODE_ALL }
    }

    /** A track queued again after the current one: its up-next row plays that later copy. */
    @Test
    fun anUpNextRowPlaysItsOwnPositionInTheQueue() {
        playFromHome("Café Coado")
        // Appends a copy of item 0, which the test expects at index 2.
        player.addMediaItem(player.getMediaItemAt(0))
        rule.onAllNodesWithText("Café Coado").onLast().performClick()
        AppHost.waitForText(rule, "TOCANDO AGORA")
        // The last scrollable is the expanded player; scrolling it to "A SEGUIR" brings the
        // up-next rows into the tree.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("A SEGUIR"))
        // The last "Café Coado" node is the later copy's row, not the current track.
        rule.onAllNodesWithText("Café Coado").onLast().performSemanticsAction(SemanticsActions.OnClick)
        until(what = "the later copy") { player.currentMediaItemIndex == 2 }
    }

    @Test
    fun aStreamThatFailsOnceIsRenewedAndPlays() {
        // A track no other test plays, so that no earlier test left its audio in the visible-audio cache.
        StandIn.set("""{"fail_stream_once": ["cidadeNeon9"]}""")
        playFromHome("Cidade Neon")
        assertEquals("youtube_music_experimental:cidadeNeon9", player.currentMediaItem?.mediaId)
        // Both the first failure and the renewal must reach the blackbox.
        until(what = "renewal told to the black box") { blackbox().containsAll(listOf("playback_failed", "stream_renewed")) }
    }

    @Test
    fun aWebSnapshotHandsOverToTheService() {
        val sent = mutableListOf<Any>()
        // commandSink is a shared static; here it collects every command the bridge sends back to
        // the web side.
        WebPlaybackBridge.commandSink = { sent += it.command }
        // A snapshot of a web player at 5 s with a sound profile; the service is expected to take
        // over from it.
        WebPlaybackBridge.update(ApplicationProvider.getApplicationContext(), JSONObject()
            .put("provider", "youtube_music_experimental").put("trackId", "sambaLua003")
            .put("playbackUrl", "https://music.streaming.example/api/stream/sambaLua003").put("title", "Samba da Lua Cheia")
            .put("artist", "Trio Maré").put("playing", true).put("positionMs", 5_000).put("soundProfile", "impacto"))
        until(what = "service took over") { player.isPlaying && player.currentMediaItem?.mediaId?.endsWith("sambaLua003") == true }
        // Playback resumes from the snapshot's position, not from zero.
        assertTrue(player.currentPosition >= 5_000)
        // The web side must receive exactly one command, PAUSE.
        assertEquals(listOf<Any>(WebPlaybackBridge.Command.PAUSE), sent)
        // The snapshot's soundProfile must reach the diagnostics status.
        assertEquals("impacto", SoundEffectDiagnostics.status.value.profile)
        WebPlaybackBridge.update(ApplicationProvider.getApplicationContext(), JSONObject().put("provider", "other").put("trackId", "x").put("playing", true))
        // Clearing the shared sink keeps later tests from writing into this list.
        WebPlaybackBridge.commandSink = null
    }

    @Test
    fun continuityAddsTracksAtTheEnd() {
        // "Maré Alta" lies further down home, so the last scrollable is scrolled to it first.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Maré Alta"))
        playFromHome("Maré Alta")
        // Continuity appends tracks, so the picked track stays at index 0.
        until(what = "continuity") { player.mediaItemCount > 1 }
        assertEquals("youtube_music_experimental:mareAlta001", player.getMediaItemAt(0).mediaId)
    }

    /** saudadeSul6 has no stream (source_version_mismatch): it plays through its strict alternative, saudadeSul7. */
    @Test
    fun aTrackWithNoStreamPlaysItsStrictAlternative() {
        reveal("Escolhas rápidas", "Saudade do Sul")
        playFromHome("Saudade do Sul")
        assertEquals("youtube_music_experimental:saudadeSul6", player.currentMediaItem?.mediaId)
        val streams = StandIn.state().getJSONArray("requests").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("path") } }
        // Only the alternative's stream may be fetched, while the item keeps saudadeSul6's id.
        assertTrue(streams.contains("/api/stream/saudadeSul7") && !streams.contains("/api/stream/saudadeSul6"))
        assertTrue("playback_started" in blackbox())
    }

    /** xoteChuva12 has no stream and no alternative: playback ends on it with the server's message, and the black box is told. */
    @Test
    fun aTrackWithNoStreamOrAlternativeEndsWithItsMessage() {
        reveal("Álbuns para você", "Sertão em Flor")
        rule.onAllNodesWithText("Sertão em Flor").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // "3 faixas" marks the album page as loaded.
        AppHost.waitForText(rule, "3 faixas")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Xote da Chuva"))
        rule.onAllNodesWithText("Xote da Chuva").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        until(what = "playback failure reported") { "playback_failed" in blackbox() }
        assertEquals("youtube_music_experimental:xoteChuva12", player.currentMediaItem?.mediaId)
        assertEquals(false, player.isPlaying)
        // Walks the cause chain to its root. With no playerError the sequence is empty and last()
        // throws.
        val cause = generateSequence(player.playerError as Throwable?) { it.cause }.last()
        // The root cause must carry the server's message unchanged.
        assertEquals("Esta gravação não está disponível; tente outra versão", cause.message)
        assertTrue("resolve_failed" in blackbox())
    }

    @Test
    fun preloadingWarmsAVisibleTrackOnWifi() = assertEquals(true, albumStreamsWarmedOn(NetworkCapabilities.TRANSPORT_WIFI))

    @Test
    fun preloadingLeavesVisibleTracksAloneOnMobileData() = assertEquals(false, albumStreamsWarmedOn(NetworkCapabilities.TRANSPORT_CELLULAR))

    /**
     * Opens the album "Beira-Mar" (its rows are visible tracks) with nothing playing: were they resolved and their
     * streams fetched (a track an earlier test played may already sit in the visible-audio cache)?
     */
    private fun albumStreamsWarmedOn(transport: Int): Boolean {
        // Gives the active network the chosen transport with internet access. Only Wi-Fi also gets
        // NOT_METERED, so mobile data counts as metered.
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Álbuns para você"))
        rule.onAllNodesWithText("Beira-Mar").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        AppHost.waitForText(rule, "Tocar")
        // Warming shows as any request for a stream or a resolve.
        val warmed = { StandIn.state().getJSONArray("requests").let { r -> (0 until r.length()).any { r.getJSONObject(it).getString("path").let { p -> p.startsWith("/api/stream/") || p.endsWith("r=playback/resolve") } } } }
        // A timeout is swallowed. On mobile data the 6 s wait runs out after about 55 rounds, and
        // warmed() is then read as false.
        runCatching { until(6_000) { warmed() } }
        // An empty player shows that the requests came from preloading, not from playback.
        return warmed() && player.mediaItemCount == 0
    }

    /**
     * Event names of the blackbox entries, read from each entry's body.event.
     */
    private fun blackbox(): List<String> = StandIn.state().getJSONArray("blackbox").let { b -> (0 until b.length()).map { b.getJSONObject(it).getJSONObject("body").getString("event") } }

    @Test
    fun queueDialogPicksALaterItemAndClears() {
        playFromHome("Café Coado")
        rule.onAllNodesWithText("Café Coado").onLast().performClick()
        AppHost.waitForText(rule, "TOCANDO AGORA")
        press("Fila de reprodução")
        AppHost.waitForText(rule, "Sua fila")
        // The last "Maré Alta" node is the one in the open dialog.
        rule.onAllNodesWithText("Maré Alta").onLast().performSemanticsAction(SemanticsActions.OnClick)
        until(what = "queue pick") { player.currentMediaItem?.mediaId?.endsWith("mareAlta001") == true && player.isPlaying && ana().getJSONObject("playback").getBoolean("is_playing") }
        press("Fila de reprodução")
        AppHost.waitForText(rule, "Limpar fila")
        rule.onNodeWithText("Limpar fila").performSemanticsAction(SemanticsActions.OnClick)
        until(what = "queue cleared, and the server told") { player.mediaItemCount == 0 && !ana().getJSONObject("playback").getBoolean("is_playing") }
        // The home screen shows again.
        AppHost.waitForText(rule, "Tocadas recentemente")
    }
}
