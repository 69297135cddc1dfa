/*
 * Keeps one username and password pair encrypted in private preferences, only when the device
 * model matches isBobPhoneModel. save packs the pair as JSON, encrypts it with an AES-GCM key from
 * the Android keystore under a fixed alias, and stores the result as Base64. load reverses these
 * steps. Whichever path first needs the key creates it.
 */
package com.dorberio.music.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONObject

/** Cofre persistente, ativo apenas em aparelhos redroid. */
class BobPhoneCredentialStore(context: Context) {
    /**
     * Read once per instance. When false, save does nothing and load returns null, but clear still
     * removes the entry.
     */
    private val enabled = isBobPhoneModel(Build.MODEL.orEmpty())
    private val prefs: SharedPreferences = context.getSharedPreferences("test_phone_vault", Context.MODE_PRIVATE)
    private val alias = "dorberio.music.testphone.credentials.v1"

    fun save(username: String, password: String) {
        // A blank value returns early, so any pair saved before stays as it was.
        if (!enabled || username.isBlank() || password.isBlank()) return
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        prefs.edit().putString(KEY, encrypt(payload)).apply()
    }

    fun load(): BobPhoneCredentials? {
        if (!enabled) return null
        // A corrupt entry, a key that no longer matches, or bad JSON yields null instead of
        // throwing.
        return runCatching {
            val encoded = prefs.getString(KEY, null) ?: return null
            val value = JSONObject(decrypt(encoded))
            val username = value.optString("username")
            val password = value.optString("password")
            if (username.isBlank() || password.isBlank()) null
            else BobPhoneCredentials(username, password)
        }.getOrNull()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    /**
     * Reuses the key stored under alias. Otherwise it generates an AES key limited to GCM with no
     * padding.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The stored layout is the IV, then the ciphertext and tag. For example, a 40-byte payload
        // gives 12 + 40 + 16 = 68 bytes.
        val packed = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(packed, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String {
        val packed = Base64.decode(value, Base64.NO_WRAP)
        // A value no longer than the IV throws here, and load turns that into null.
        require(packed.size > IV_SIZE) { "Cofre inválido" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, packed.copyOfRange(0, IV_SIZE)),
        )
        return String(cipher.doFinal(packed.copyOfRange(IV_SIZE, packed.size)), Charsets.UTF_8)
    }

    companion object {
        private const val KEY = "credentials"
        private const val IV_SIZE = 12
    }
}

fun isBobPhoneModel(model: String): Boolean =
    model.contains("redroid", ignoreCase = true)
