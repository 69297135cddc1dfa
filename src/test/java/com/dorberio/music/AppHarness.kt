package com.dorberio.music

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.SystemClock
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorberio.music.playback.DorberioPlaybackService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit

/** The stand-in server of stubs/, run as its own process once per test JVM, and its test controls. */
object StandIn {
    private var process: Process? = null
    private val addr = System.getProperty("standin.addr", "127.0.0.1")

    fun up() {
        if (process?.isAlive == true || reachable()) return
        val dir = File("target/standin")
        process = ProcessBuilder(
            "python3", "stubs/standin.py", "--host", addr, "--port", "443",
            "--cert", File(dir, "cert.pem").path, "--key", File(dir, "key.pem").path,
        ).redirectErrorStream(true).redirectOutput(File(dir, "standin.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!reachable()) {
            check(System.currentTimeMillis() < deadline) { "stand-in did not start: see target/standin/standin.log" }
            Thread.sleep(100)
        }
    }

    private fun reachable() = runCatching { Socket(addr, 443).close() }.isSuccess

    fun call(method: String, path: String, body: String? = null): String {
        val c = URL("https://streaming.example/__standin/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Back to stubs/data.json; by default with no update on offer, so that its prompt stays out of the way. */
    fun reset(knobs: String = """{"update": "none"}""") { up(); call("POST", "reset"); set(knobs) }
    fun state() = JSONObject(call("GET", "state"))
    fun set(json: String) = call("POST", "set", json)
    fun expire() = call("POST", "expire")
}

/** The host's part under Robolectric: bind the playback service for MainActivity's MediaController, launch, idle. */
object AppHost {
    const val USER = "ana"
    const val PASSWORD = "dorberio123"

    private var bound: DorberioPlaybackService? = null

    /** Binds a new service; each test releases it at its end (media session ids must be unique). */
    fun bindPlaybackService(): DorberioPlaybackService {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, DorberioPlaybackService::class.java)
        val service = Robolectric.buildService(DorberioPlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        bound = service
        return service
    }

    /** Destroys the bound service (and so releases its media session and player). */
    fun release() {
        bound?.onDestroy()
        bound = null
    }

    fun launch(deepLink: String? = null): ActivityScenario<MainActivity> {
        // Lifecycle's AndroidViewModelFactory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        if (deepLink != null) intent.data = Uri.parse(deepLink)
        return ActivityScenario.launch(intent)
    }

    /** Types into the sign-in form and presses "Entrar". */
    fun signIn(rule: ComposeTestRule, user: String = USER, password: String = PASSWORD) {
        waitForText(rule, "Entrar")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(user)
        fields[1].performTextReplacement(password)
        rule.onNodeWithText("Entrar").performClick()
    }

    /** Lets the main looper's clock run, so players and delays move on. */
    fun idleFor(ms: Long) {
        var left = ms
        while (left > 0) { shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); left -= 100 }
    }

    fun waitForText(rule: ComposeTestRule, text: String, timeoutMs: Long = 20_000, substring: Boolean = false) {
        val found = runCatching {
            rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        }
        check(found.isSuccess) { "\"$text\" not on screen; the screen shows: ${screenTexts(rule)}" }
    }

    /** Every text on screen, window by window, in layout order. */
    fun screenTexts(rule: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Draws the activity's window into a PNG (needs native graphics). */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** The host's audio output: Robolectric's AudioTrack takes every byte at once; a phone plays them at the sample rate. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since = -1L

    @Implementation override fun play() { super.play(); if (since < 0) since = SystemClock.elapsedRealtime() }

    @Implementation protected fun pause() {
        Shadow.directlyOn<Any?, AudioTrack>(track, AudioTrack::class.java, "pause")
        if (since >= 0) { playedMs += SystemClock.elapsedRealtime() - since; since = -1 }
    }

    @Implementation override fun flush() { super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.elapsedRealtime() }

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val ms = playedMs + if (since >= 0) SystemClock.elapsedRealtime() - since else 0
        return minOf(super.getPlaybackHeadPosition().toLong(), ms * track.sampleRate / 1000).toInt()
    }
}
