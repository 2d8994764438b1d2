package com.lanveren.tv.core

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/// Device identity plus the app's own version/platform.
/// The device id is a stable anonymous key derived from ANDROID_ID, salted and
/// hashed, so it is not the raw Android ID. Falls back to a stored random
/// per-install id if ANDROID_ID is unavailable or a known bogus value.
class DeviceInfo(context: Context) {
    private val prefs = context.getSharedPreferences("lanveren_device", Context.MODE_PRIVATE)

    val id: String
    /// The previously-stored local id when it differs from the derived
    /// [id], else "".
    val prev: String

    init {
        val stored = prefs.getString("id", null)
        // ANDROID_ID counts as unavailable when reading it throws, when it is blank, when it
        // equals the listed constant, or when it is all zeros. In any of those cases the stored
        // random id is used instead.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" && it.any { c -> c != '0' } }
        id = if (androidId != null) {
            // Salted SHA-256 of ANDROID_ID, first 32 hex chars.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("lanveren:$androidId".toByteArray(Charsets.UTF_8))
            // SHA-256 gives 32 bytes, which is 64 hex chars. Keeping the first 32 chars leaves a
            // 128-bit key.
            digest.joinToString("") { "%02x".format(it) }.take(32)
        } else {
            // A random id is generated and saved only when none is stored, so later launches
            // without ANDROID_ID reuse it.
            stored ?: UUID.randomUUID().toString().replace("-", "")
                .also { prefs.edit().putString("id", it).apply() }
        }
        // The derived branch never overwrites or clears the stored id. So once a random id exists
        // and ANDROID_ID later becomes usable, prev is reported on every launch.
        prev = if (stored != null && stored != id) stored else ""
    }

    val isTv: Boolean = run {
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        (ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    val platform: String get() = if (isTv) "android_tv" else "android"
    val appVersion: String = "1.11.0"

    /// Human label: "Manufacturer Model" (+ " (TV)" on TV devices whose
    /// label doesn't already say TV/Box), at most 80 chars.
    val name: String = run {
        val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the maker. Maker "Foo" with model "Foo 5" gives "Foo 5"; model "Z9"
        // gives "Foo Z9".
        val base = model.startsWith(maker, ignoreCase = true).let {
            if (it) model else "$maker $model".trim()
        }.ifBlank { "Android" }
        (if (isTv && !base.contains("TV", true) && !base.contains("Box", true)) "$base (TV)" else base).take(80)
    }
}
