/*
 * Holds the session token and demo flag in memory, mirrored to a preferences DataStore, and reads
 * player settings from that same store as a Flow. Both properties stay null and false until load
 * copies in the stored values, so load must run before they are read. save and clear change memory
 * first, then persist. The token goes through TokenCipher when written and read.
 */
package com.lanveren.tv.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.store by preferencesDataStore(name = "lanveren_session")

/** Session token + player settings in DataStore. The token is encrypted
    at rest with [TokenCipher]; the other values stay plaintext. */
class SessionStore(private val context: Context) {
    // Volatile, so a value set inside a coroutine is seen by other threads that read the property.
    @Volatile var token: String? = null
        private set
    @Volatile var demo: Boolean = false
        private set

    private val kToken = stringPreferencesKey("token")
    private val kDemo = booleanPreferencesKey("demo")
    private val kAutoplay = booleanPreferencesKey("autoplay_last")
    private val kQuality = intPreferencesKey("quality")
    private val kLast = intPreferencesKey("last_channel")
    private val kLandscape = booleanPreferencesKey("landscape")
    private val kSwipe = booleanPreferencesKey("swipe_zap")

    // Missing keys fall back to defaults, so an empty store emits autoplay on, quality 0, last
    // channel 0, landscape off and swipe on.
    val settings: Flow<AppSettings> = context.store.data.map { p ->
        AppSettings(
            autoplayLast = p[kAutoplay] ?: true,
            quality = p[kQuality] ?: 0,
            lastChannel = p[kLast] ?: 0,
            landscape = p[kLandscape] ?: false,
            swipeZap = p[kSwipe] ?: true
        )
    }

    suspend fun load() {
        val p = context.store.data.first()
        token = p[kToken]?.let { TokenCipher.decrypt(it) }
        demo = p[kDemo] ?: false
    }

    suspend fun save(token: String, demo: Boolean = false) {
        this.token = token
        this.demo = demo
        context.store.edit {
            it[kToken] = TokenCipher.encrypt(token); it[kDemo] = demo
        }
    }

    // Also removes the last channel, while the autoplay, quality, landscape and swipe settings
    // remain.
    suspend fun clear() {
        token = null
        demo = false
        context.store.edit {
            it.remove(kToken); it.remove(kDemo); it.remove(kLast)
        }
    }

    // Each setter writes one key, and collectors of settings then receive a rebuilt AppSettings.
    suspend fun setAutoplay(on: Boolean) = context.store.edit { it[kAutoplay] = on }
    suspend fun setQuality(q: Int) = context.store.edit { it[kQuality] = q }
    suspend fun setLastChannel(id: Int) = context.store.edit { it[kLast] = id }
    suspend fun setLandscape(on: Boolean) = context.store.edit { it[kLandscape] = on }
    suspend fun setSwipeZap(on: Boolean) = context.store.edit { it[kSwipe] = on }
}
