/*
 * Runs the in-app update flow against the app's own server. Call checkForUpdate first, then
 * download its result, then installApk. If canInstallPackages is false, send the user through
 * openInstallPermission first. Both network calls run on Dispatchers.IO and share one OkHttp
 * client. download only returns a file whose length and SHA-256 match what the check announced.
 */
package com.dorberio.music.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.dorberio.music.BuildConfig
import com.dorberio.music.data.DorberioApi
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks the app's server for a newer build, downloads it into cacheDir/updates/, verifies size
 * and SHA-256, and hands the APK to the system installer through the app's FileProvider.
 */
class AppUpdater(private val activity: ComponentActivity) {
    /**
     * Shared by the check and the download. The read timeout limits each socket read, not the
     * whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /** Returns the announced update only when its version code is newer than the running one. */
    suspend fun checkForUpdate(): AppUpdate? = withContext(Dispatchers.IO) {
        // The server is told the running version code.
        val request = Request.Builder()
            .url("${DorberioApi.BASE}/api/index.php?r=app/update&version_code=${BuildConfig.VERSION_CODE}")
            .header("Accept", "application/json")
            .get()
            .build()
        // A non-2xx status throws IOException. A blank body becomes "{}", which has no "available"
        // key, so the check returns null.
        val json = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        }
        if (!json.optBoolean("available", false)) return@withContext null
        // A missing version_code, url, size or sha256 throws JSONException. takeIf drops an offer
        // that is not strictly newer: running 12 and offered 12 gives null.
        AppUpdate(
            versionCode = json.getInt("version_code"),
            versionName = json.optString("version_name"),
            notes = json.optString("notes"),
            mandatory = json.optBoolean("mandatory", false),
            url = json.getString("url"),
            size = json.getLong("size"),
            sha256 = json.getString("sha256"),
        ).takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /** Downloads the APK; a size or SHA-256 mismatch deletes the file and throws. */
    suspend fun download(update: AppUpdate): File = withContext(Dispatchers.IO) {
        // The name is keyed by version code, so downloading the same version again overwrites the
        // earlier file.
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "dorberio-music-${update.versionCode}.apk")
        // The digest is fed while streaming, so the file never has to be read back.
        val digest = MessageDigest.getInstance("SHA-256")
        val request = Request.Builder().url(update.url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("servidor respondeu ${response.code}")
            val body = response.body ?: throw IOException("download vazio")
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // read returns -1 at end of stream. Each chunk goes to both the digest and the
                    // file, up to 64 KiB at a time.
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                }
            }
        }
        // On either mismatch the file is deleted, so no unverified APK stays in the cache.
        if (file.length() != update.size) {
            file.delete()
            throw IOException("o tamanho do arquivo baixado não confere")
        }
        // Two lowercase hex digits per byte. The case-insensitive compare also accepts an
        // uppercase hash from the server.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hash.equals(update.sha256, ignoreCase = true)) {
            file.delete()
            throw IOException("a assinatura SHA-256 do arquivo não confere")
        }
        file
    }

    /**
     * True only once the user has allowed this app to install unknown apps.
     */
    fun canInstallPackages(): Boolean = activity.packageManager.canRequestPackageInstalls()

    /** Opens the "install unknown apps" screen for this app. */
    fun openInstallPermission() {
        activity.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
        )
    }

    fun installApk(file: File) {
        // The authority must be the one the app's FileProvider is registered under, and the file
        // must lie in a path it shares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        // The read-URI grant lets the installer open the content URI of the app-private file.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
