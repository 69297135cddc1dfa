/*
 * Checks that "Conectar" on the import dialog's unconnected account sends the user to a browser
 * and not back into this app. The activity starts on the library deep link and the test opens the
 * dialog. It then reads back the started intent from the Robolectric application shadow.
 */
package com.dorberio.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * "Conectar" on the import dialog's unconnected account (Spotify for ana). A class of its own, so that it runs
 * first in its JVM: as the fourth dialog of ImportTest's JVM it sometimes never let Compose get idle.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class ImportConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() { scenario.close(); AppHost.release() }

    @Test
    fun connectOpensTheBrowserWithoutThisApp() {
        StandIn.reset()
        AppHost.bindPlaybackService()
        // The deep link opens the library, where "Importar playlist" is offered.
        scenario = AppHost.launch("https://app.example/?deep=library")
        AppHost.signIn(rule)
        AppHost.waitForText(rule, "Importar playlist")
        rule.onAllNodesWithText("Importar playlist")[0].performClick()
        AppHost.waitForText(rule, "Conectar")
        rule.onAllNodesWithText("Conectar")[0].performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // nextStartedActivity returns the intent the app started; it must be a chooser that wraps
        // the browser intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val browser = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The wrapped intent must view this exact URL.
        assertEquals("https://music.vendor.example/?import=1", browser.dataString)
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.toList()
        assertTrue(ComponentName(app, MainActivity::class.java) in excluded)
    }
}
