/*
 * Hosts the Compose UI and connects it to the app's playback service through a Media3
 * MediaController built asynchronously, with the controller held as observable state so the UI
 * recomposes once it connects. Deep links reach the composition through the deliverDeepLink
 * callback, which the composition installs and clears. Volume keys go to the view model kept in
 * vmRef. An optional self-update flow checks, downloads and installs an APK, with its progress
 * held in Compose state for the prompt. When install permission is missing, pendingInstall carries
 * the file across the settings detour until onResume.
 */
package com.dorberio.music

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.dorberio.music.playback.DorberioPlaybackService
import com.dorberio.music.ui.DorberioMusic
import com.dorberio.music.update.AppUpdate
import com.dorberio.music.update.AppUpdater
import com.dorberio.music.update.UpdatePrompt
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Stays null until the future completes, and for good if connecting fails.
     */
    private var nativeController by mutableStateOf<MediaController?>(null)
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Written by a SideEffect after each composition, so it is null before the first one and after
     * onDestroy.
     */
    private var vmRef: MainViewModel? = null
    private val updater by lazy { AppUpdater(this) }
    /**
     * A downloaded APK waiting on the user to grant install permission; onResume consumes it.
     */
    private var pendingInstall: File? = null
    private var availableUpdate by mutableStateOf<AppUpdate?>(null)
    private var updateBusy by mutableStateOf(false)
    private var updateStatus by mutableStateOf<String?>(null)

    /** Deliver injected into the Compose scope; set while the composition is active so onNewIntent lands live. */
    var deliverDeepLink: ((android.net.Uri?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false        // ícones claros na status bar
            isAppearanceLightNavigationBars = false    // ícones claros na nav bar
        }
        future = MediaController.Builder(
            this,
            SessionToken(this, ComponentName(this, DorberioPlaybackService::class.java)),
        ).buildAsync().also { controllerFuture ->
            controllerFuture.addListener({
                // get() throws if the connection failed, so the result is wrapped and a failure
                // leaves the controller null. The listener's executor posts to the main looper, so
                // this state write happens on the main thread.
                val result = runCatching { controllerFuture.get() }
                    .onSuccess { Log.i("DorberioController", "Native player connected") }
                    .onFailure { Log.e("DorberioController", "Could not connect native player", it) }
                nativeController = result.getOrNull()
            }, { runnable -> Handler(Looper.getMainLooper()).post(runnable) })
        }
        setContent {
            val vm: MainViewModel = viewModel()
            SideEffect { vmRef = vm }
            val session by vm.session.collectAsStateWithLifecycle()
            // Only the launching intent's data is read here; later links arrive through
            // deliverDeepLink.
            val deepLink = remember { mutableStateOf(intent?.data) }
            // Keyed on Unit, so the callback is installed once per composition lifetime and
            // cleared on dispose. An onNewIntent that arrives with no composition then only
            // updates the activity's intent.
            DisposableEffect(Unit) {
                deliverDeepLink = { deepLink.value = it }
                onDispose { deliverDeepLink = null }
            }
            DorberioMusic(vm, session, nativeController, deepLink.value?.toString())
            // The prompt shows only while an update is set; "later" hides it and clears the
            // status.
            availableUpdate?.let { update ->
                UpdatePrompt(
                    update = update,
                    busy = updateBusy,
                    status = updateStatus,
                    onUpdate = { beginUpdate(update) },
                    onLater = { availableUpdate = null; updateStatus = null },
                )
            }
        }
        // Failed checks and null results are ignored, so the prompt never appears for them.
        if (musicUpdatesEnabled(packageName)) {
            lifecycleScope.launch {
                runCatching { updater.checkForUpdate() }.onSuccess { update ->
                    if (update != null) availableUpdate = update
                }
            }
        }
    }

    private fun beginUpdate(update: AppUpdate) {
        // Ignores repeat taps while a download is running.
        if (updateBusy) return
        updateBusy = true
        updateStatus = "Baixando atualização segura…"
        lifecycleScope.launch {
            runCatching { updater.download(update) }.onSuccess { apk ->
                updateBusy = false
                if (updater.canInstallPackages()) {
                    updateStatus = "Download verificado. Abrindo instalador…"
                    updater.installApk(apk)
                } else {
                    // The install finishes in onResume after the user returns from the permission
                    // screen.
                    pendingInstall = apk
                    updateStatus = "Autorize o DORBERIO Music a instalar atualizações e volte ao app."
                    updater.openInstallPermission()
                }
            }.onFailure { error ->
                updateBusy = false
                // Falls back to a fixed text when the exception has no message.
                updateStatus = "Não foi possível atualizar: ${error.message ?: "erro de download"}"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val apk = pendingInstall
        // Install goes ahead only if the file still exists and permission is now granted;
        // otherwise the APK stays pending for a later resume.
        if (apk != null && apk.exists() && updater.canInstallPackages()) {
            // Cleared before installing so later resumes don't reopen the installer.
            pendingInstall = null
            updateStatus = "Permissão concedida. Abrindo instalador…"
            updater.installApk(apk)
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        deliverDeepLink?.invoke(intent.data)
    }

    // While a Connect session is active, the volume keys adjust the remote device's volume.
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        val vm = vmRef
        // Each press moves the remote volume by 5, for example up gives +5 and down gives -5.
        // Returning true consumes the key so the local volume doesn't change; other keys, or no
        // active session, fall through to super.
        if (vm?.connect?.value?.active == true) {
            val delta = when (keyCode) {
                android.view.KeyEvent.KEYCODE_VOLUME_UP -> 5
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN -> -5
                else -> 0
            }
            if (delta != 0) {
                lifecycleScope.launch {
                    runCatching { vm.adjustConnectVolume(delta) }
                        .onFailure { Log.w("DorberioConnect", "Remote volume failed", it) }
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        vmRef = null
        nativeController = null
        // Releases the controller if connected, or cancels the pending connection.
        future?.let(MediaController::releaseFuture)
        super.onDestroy()
    }
}
