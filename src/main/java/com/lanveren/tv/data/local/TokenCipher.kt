package com.lanveren.tv.data.local

import android.content.Context
import android.util.Base64
import com.lanveren.tv.di.ServiceLocator
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for the session token at rest. The random key is made on first use and kept in the
 * app's private preferences; the stored form is base64(iv + ciphertext).
 */
object TokenCipher {
    private val key: SecretKeySpec by lazy {
        val prefs = ServiceLocator.app.getSharedPreferences("lanveren_key", Context.MODE_PRIVATE)
        val raw = prefs.getString("k", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(32).also {
                SecureRandom().nextBytes(it)
                prefs.edit().putString("k", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
            }
        SecretKeySpec(raw, "AES")
    }

    fun encrypt(plain: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        return Base64.encodeToString(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Null when the value is not ours: another key, tampered or not base64. */
    fun decrypt(stored: String): String? = runCatching {
        val all = Base64.decode(stored, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, all, 0, 12)) }
        String(c.doFinal(all, 12, all.size - 12), Charsets.UTF_8)
    }.getOrNull()
}
