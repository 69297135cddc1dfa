package com.dorberio.music

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.radio.NativeRadiosActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): brings the stand-in up, does the host's part (binds the playback service), launches the real
 * MainActivity and writes what the screen shows to target/start/ (screen.txt and screen.png).
 * Optional: -Dstart.user=… -Dstart.password=… signs in first; -Dstart.deep=dorberio://music?deep=library opens a view;
 * -Dstart.radios=true launches the radios activity (its own launcher entry) instead of MainActivity.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // native graphics' buffer classes looked up on the main thread first: an image-loading worker's first
        // look-up can fail ("JniConstants: Class not found: java/nio/...") and abort the JVM
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        StandIn.up()
        AppHost.bindPlaybackService()
        val scenario = if (System.getProperty("start.radios") == null) AppHost.launch(System.getProperty("start.deep")) as ActivityScenario<Activity>
            else ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), NativeRadiosActivity::class.java))
        rule.waitUntil(20_000) { AppHost.screenTexts(rule).isNotEmpty() }
        System.getProperty("start.user")?.let { user ->
            AppHost.signIn(rule, user, System.getProperty("start.password", ""))
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Entrar").fetchSemanticsNodes().isEmpty() }
        }
        AppHost.idleFor(1_000)
        rule.waitForIdle()
        val texts = AppHost.screenTexts(rule)
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        scenario.onActivity { AppHost.screenshot(it, File(out, "screen.png")) }
        println("== screen texts (target/start/screen.txt):\n" + texts.joinToString("\n"))
        println("== screenshot: target/start/screen.png")
    }
}
