/*
 * Exercises search and explore on a signed-in MainActivity. setUp resets StandIn, binds the
 * service, launches, signs in and waits for home. tearDown closes the activity before release.
 * Tests switch views by label and type through search(), which replaces the single text field's
 * content and then idles long enough for the view model's wait. They then read the screen texts or
 * the view model's state.
 */
package com.dorberio.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.playback.DorberioPlaybackService
import androidx.lifecycle.ViewModelProvider
import com.dorberio.music.data.SearchState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The search view against the stand-in's catalogue, and explore's browse pages. */
@RunWith(AndroidJUnit4::class)
class SearchExploreTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var service: DorberioPlaybackService
    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        StandIn.reset()
        service = AppHost.bindPlaybackService()
        app = AppHost.launch()
        AppHost.signIn(rule)
        // Waiting for the home heading means every test starts from home with sign-in finished.
        AppHost.waitForText(rule, "Tocadas recentemente")
    }

    /** Ends the activity and releases the media session, whose id must be unique in the next test. */
    @After
    fun tearDown() { app.close(); AppHost.release() }

    private fun nav(label: String) = rule.onNodeWithText(label).performClick()
    /**
     * Scrolls first, since a chip or link may sit below the visible area.
     */
    private fun open(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /** Types the query and lets the view model's 320 ms wait pass. */
    private fun search(q: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
        // 500 ms covers the 320 ms wait and leaves 180 ms for the request and recomposition.
        AppHost.idleFor(500)
    }

    private fun texts() = AppHost.screenTexts(rule)

    @Test
    fun queryShowsMatchesByTabAndNoMatchOrBlankShowNone() {
        nav("Buscar")
        search("neon")
        AppHost.waitForText(rule, "Melhor resultado")
        AppHost.waitForText(rule, "Asfalto Quente")
        // On the songs tab the top-result heading is gone, while the matching track stays.
        open("Músicas")
        AppHost.waitForText(rule, "Asfalto Quente")
        assertFalse(texts().toString(), "Melhor resultado" in texts())
        search("xyzzy")
        AppHost.waitForText(rule, "Nenhuma música encontrada. Tente outro nome ou filtro.")
        // A blank query must leave neither the no-match message nor the earlier result.
        search(" ")
        rule.waitForIdle()
        assertTrue(texts().none { it.startsWith("Nenhuma") || it == "Asfalto Quente" })
    }

    /** Clearing the field cancels the search still waiting for the server: its cancellation is no failure. */
    @Test
    fun aQueryClearedDuringItsRequestLeavesTheInitialState() {
        nav("Buscar")
        // The delay is set before typing, so the 500 ms idle in search() ends while the neon
        // request is still pending.
        StandIn.set("""{"delay_ms": 1500}""")
        search("neon")
        search(" ")
        // The real sleep and further idling give the cancelled request time to report. The state
        // must still be Initial and not an error.
        Thread.sleep(300)
        AppHost.idleFor(500)
        // ViewModelProvider on the activity returns the same MainViewModel instance the screen
        // uses, so its searchState is the one the UI reads.
        app.onActivity { assertEquals(SearchState.Initial, ViewModelProvider(it)[MainViewModel::class.java].searchState.value) }
    }

    @Test
    fun categoryChipAndChartsLinkOpenBrowsePages() {
        nav("Explorar")
        AppHost.waitForText(rule, "Samba")
        open("Samba")
        // The Samba chip opens a browse page whose title joins the section and the category.
        AppHost.waitForText(rule, "Músicas · Samba")
        open("‹ Explorar")
        AppHost.waitForText(rule, "Em alta no Brasil")
        open("Em alta no Brasil")
        AppHost.waitForText(rule, "Top 10 Brasil")
    }
}
