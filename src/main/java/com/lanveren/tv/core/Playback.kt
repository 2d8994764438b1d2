/*
 * Resolves player settings from three layered maps (server, account, device), a named preset and
 * built-in defaults into one Config. For each key, resolve checks device, then account, then
 * server, skipping values that are invalid or "auto", and records in origin which level supplied
 * the value. String settings then fall back to the preset and then a default; flags fall back to
 * BOOLS. plain and json convert between JSON primitives and plain values, and bufferMs maps a
 * buffer choice to four millisecond values.
 */
package com.lanveren.tv.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Player settings: "Auto" = inherit.
 * Priority: device ▸ account ▸ server; "Auto" does not override the next level and
 * never becomes an override.
 */
object Playback {
    /**
     * A string outside its key's list fails valid and is treated as unset at that level.
     */
    val CHOICES = mapOf(
        "app_preset" to listOf("auto", "tv", "weak", "unstable"),
        "app_engine" to listOf("auto", "exoplayer", "safe"),
        "app_decoder" to listOf("auto", "hardware", "software"),
        "app_source" to listOf("auto", "primary", "fallback"),
        "app_buffer" to listOf("auto", "fast", "balanced", "stable"),
        "app_quality" to listOf("auto", "1080", "720", "480"),
    )
    /**
     * These defaults apply when no level sets the flag, and they also mark which keys must hold a
     * Boolean.
     */
    val BOOLS = mapOf(
        "autoplay_last" to true,
        "auto_fallback" to true,
        "app_next_on_fail" to false,
    )
    const val ENGINE = "app_engine"
    const val DECODER = "app_decoder"
    const val SOURCE = "app_source"
    const val BUFFER = "app_buffer"
    const val NEXT_ON_FAIL = "app_next_on_fail"
    const val QUALITY = "app_quality"
    const val PRESET = "app_preset"
    const val AUTOPLAY = "autoplay_last"
    const val AUTO_FALLBACK = "auto_fallback"
    /**
     * This key appears in neither CHOICES nor BOOLS; resolve reads it directly from the server
     * map.
     */
    const val SERVER_FALLBACK = "fallback_auto"

    /**
     * "max_height" is an Int and is read only as a quality fallback; pref casts every other entry
     * to String.
     */
    val PRESETS = mapOf(
        "tv" to mapOf("app_engine" to "exoplayer", "app_decoder" to "hardware", "app_buffer" to "fast"),
        "weak" to mapOf("app_engine" to "exoplayer", "app_decoder" to "hardware", "app_buffer" to "balanced", "max_height" to 720),
        "unstable" to mapOf("app_engine" to "safe", "app_buffer" to "stable"),
    )

    /**
     * Non-string numbers come back as Double, so 720 becomes 720.0, while the string "720" stays a
     * String.
     */
    fun plain(v: JsonPrimitive?): Any? = when {
        v == null || v is JsonNull -> null
        v.isString -> v.content
        v.booleanOrNull != null -> v.booleanOrNull
        else -> v.content.toDoubleOrNull()
    }
    fun json(v: Any?): JsonPrimitive? = when (v) {
        null -> null
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }

    /**
     * A key in neither map is always invalid, so levelValue returns null for it.
     */
    private fun valid(key: String, v: Any?): Boolean = when {
        CHOICES.containsKey(key) -> v is String && CHOICES[key]!!.contains(v)
        BOOLS.containsKey(key) -> v is Boolean
        else -> false
    }
    /**
     * Returns null for a missing, invalid or "auto" value, so pickVal moves on to the next level;
     * a device engine of "auto" with an account engine of "safe" yields "safe".
     */
    private fun levelValue(m: Map<String, Any?>, k: String): Any? =
        m[k]?.takeIf { valid(k, it) }?.takeUnless { it == "auto" }

    data class Config(
        val preset: String, val engine: String, val decoder: String, val source: String,
        val buffer: String, val autoplay: Boolean, val autoFallback: Boolean, val nextOnFail: Boolean,
        val maxHeight: Int?, val origin: Map<String, Level>,
    ) { val safe get() = engine == "safe" }

    enum class Level { DEFAULT, PRESET, SERVER, ACCOUNT, DEVICE }

    /** Priority: device ▸ account ▸ server ▸ preset ▸ default; origin: each value's source. */
    fun resolve(server: Map<String, Any?>, account: Map<String, Any?>, device: Map<String, Any?>, isTv: Boolean): Config {
        val origin = mutableMapOf<String, Level>()
        fun pickVal(k: String): Any? {
            for ((lv, m) in listOf(Level.DEVICE to device, Level.ACCOUNT to account, Level.SERVER to server)) {
                val v = levelValue(m, k)
                if (v != null) { origin[k] = lv; return v }
            }
            return null
        }
        val presetName = (pickVal(PRESET) as? String) ?: "auto"
        // "Auto" = the tv preset on TV; a preset value is used only if the preset has that key.
        val effectivePreset = if (presetName == "auto") (if (isTv) "tv" else "auto") else presetName
        val preset = PRESETS[effectivePreset] ?: emptyMap()
        if (!origin.containsKey(PRESET)) origin[PRESET] = Level.DEFAULT
        // A missing or non-Boolean value counts as true.
        val serverAllows = server[SERVER_FALLBACK] as? Boolean ?: true   // server's own flag, above the user's

        fun pref(key: String, def: String): String {
            pickVal(key)?.let { return it as String }
            preset[key]?.let { origin[key] = Level.PRESET; return it as String }
            origin[key] = Level.DEFAULT; return def
        }
        fun flag(key: String): Boolean {
            pickVal(key)?.let { return it as Boolean }
            origin[key] = Level.DEFAULT; return BOOLS[key]!!
        }

        val engine = pref(ENGINE, "exoplayer")
        val decoder = pref(DECODER, "auto")
        val source = pref(SOURCE, "auto")
        val buffer = pref(BUFFER, "balanced")
        val autoplay = flag(AUTOPLAY)
        // A server flag of false forces false even when the device sets true, yet origin still
        // names that device level.
        val autoFb = flag(AUTO_FALLBACK) && serverAllows
        val nextOnFail = flag(NEXT_ON_FAIL)
        // "1080" gives 1080; "auto" is filtered out, so the weak preset gives 720 and other
        // presets give null, with no origin entry.
        val q = (pickVal(QUALITY) as? String)?.toIntOrNull() ?: (preset["max_height"] as? Int)
        // Passes presetName, not effectivePreset, so an "auto" preset on TV is still reported as
        // "auto".
        return Config(presetName, engine, decoder, source, buffer, autoplay, autoFb, nextOnFail, q, origin)
    }

    /**
     * Any name other than fast or stable, including "auto", gets the middle set.
     */
    fun bufferMs(buffer: String): IntArray = when (buffer) {
        "fast" -> intArrayOf(8000, 30000, 1000, 2000)
        "stable" -> intArrayOf(30000, 90000, 2500, 6000)
        else -> intArrayOf(15000, 50000, 1500, 3000)
    }
}
