/*
 * Checks the in-app update prompt and install flow. launchWith resets StandIn with an update mode,
 * clears FileProvider's cached roots, binds the service, launches MainActivity, sets whether
 * package installs may be requested and waits for the version text. Tests tap the prompt's buttons
 * and read the next started activity through Robolectric's shadow. assertInstallerStarted checks
 * the intent's type and content authority. It also compares the SHA-256 of the cached APK with the
 * sha256 in the update announcement.
 */
package com.dorberio.music

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.activity.ComponentDialog
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorberio.music.playback.DorberioPlaybackService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.security.MessageDigest

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * tearDown closes it unconditionally, so every test must call launchWith first, or tearDown
     * throws for an uninitialised property.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: DorberioPlaybackService

    @After
    fun tearDown() { scenario.close(); AppHost.release() }

    private fun launchWith(update: String, canInstall: Boolean = true) {
        StandIn.reset("""{"update": "$update"}""")
        // FileProvider keeps each authority's roots in a static: an earlier test's cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        service = AppHost.bindPlaybackService()
        scenario = AppHost.launch()
        // The install permission is set on the activity's package manager before any button is
        // tapped.
        scenario.onActivity { shadowOf(it.packageManager).setCanRequestPackageInstalls(canInstall) }
        AppHost.waitForText(rule, "DORBERIO Music 1.2.94")
    }

    /**
     * waitUntil throws once 5 seconds pass with the text still present.
     */
    private fun gone(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun nextStarted(): Intent? {
        var next: Intent? = null
        // Robolectric removes the intent it returns, so a second call yields the next one or null.
        scenario.onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }

    /** The installer gets the verified file through the app's FileProvider. */
    private fun assertInstallerStarted() {
        val intent = checkNotNull(nextStarted()) { "no activity started; screen: ${AppHost.screenTexts(rule)}" }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Scheme and authority are joined, so the URI must point at the app's update FileProvider.
        assertEquals("content://com.dorberio.music.updates", "${intent.data?.scheme}://${intent.data?.authority}")
        // Reads the update announcement as JSON to get the expected sha256.
        val announced = JSONObject(URL("https://streaming.example/api/index.php?r=app/update&version_code=1").readText())
        scenario.onActivity {
            val apk = File(it.cacheDir, "updates/dorberio-music-114.apk")
            assertEquals(apk.name, intent.data?.lastPathSegment)
            // Each byte becomes two lowercase hex digits; a negative byte is taken modulo 256, so
            // -1 gives "ff".
            val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { b -> "%02x".format(b) }
            assertEquals(announced.getString("sha256"), sha)
        }
    }

    @Test
    fun anOptionalUpdateIsPromptedAndLaterHidesIt() {
        launchWith("optional")
        rule.onNodeWithText("Depois").performClick()
        gone("Atualização do app")
    }

    @Test
    fun aMandatoryUpdateCannotBeDismissed() {
        launchWith("mandatory")
        // A mandatory update offers no "Depois" button.
        check("Depois" !in AppHost.screenTexts(rule))
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        AppHost.waitForText(rule, "Atualizar agora")
    }

    @Test
    fun updateNowDownloadsVerifiesAndStartsTheInstaller() {
        launchWith("optional")
        rule.onNodeWithText("Atualizar agora").performClick()
        AppHost.waitForText(rule, "Download verificado. Abrindo instalador…")
        assertInstallerStarted()
    }

    @Test
    fun aCorruptedFileFailsWithItsMessage() {
        launchWith("corrupt")
        rule.onNodeWithText("Atualizar agora").performClick()
        AppHost.waitForText(rule, "Não foi possível atualizar: a assinatura SHA-256 do arquivo não confere")
        // A checksum mismatch must start no activity at all.
        check(nextStarted() == null)
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndResumeStartsTheInstaller() {
        launchWith("optional", canInstall = false)
        rule.onNodeWithText("Atualizar agora").performClick()
        AppHost.waitForText(rule, "Autorize o DORBERIO Music a instalar atualizações e volte ao app.")
        // Without permission, the app opens the unknown-sources settings for its own package
        // instead of the installer.
        val settings = checkNotNull(nextStarted())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.dorberio.music", settings.dataString)
        // Dropping to STARTED and back to RESUMED gives a fresh resume with the permission now
        // granted, as returning from settings would.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        AppHost.waitForText(rule, "Permissão concedida. Abrindo instalador…")
        assertInstallerStarted()
    }
}
