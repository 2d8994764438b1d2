package com.lanveren.tv.core

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/// Single interface-language switch for the whole app. The choice persists
/// in preferences and wraps screen contexts via Lang.wrap().
object Lang {
    private const val PREFS = "lanveren_prefs"
    private const val KEY = "lang"

    // (code, native label) pairs of the supported interface languages.
    val ALL = listOf("hy" to "Հայերեն", "ru" to "Русский", "en" to "English")

    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: Locale.getDefault().language.takeIf { it == "hy" || it == "ru" } ?: "en"

    /**
     * This only saves the choice. Contexts wrapped earlier keep their locale until wrap() runs
     * again.
     */
    fun set(context: Context, lang: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()

    /// Wrap a base context with the chosen locale (call from attachBaseContext).
    fun wrap(base: Context): Context {
        val locale = Locale(get(base))
        // Also changes the process-wide default, so Locale-dependent formatting follows the chosen
        // language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(LocaleList(locale))
        } else {
            @Suppress("DEPRECATION") config.locale = locale
        }
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
