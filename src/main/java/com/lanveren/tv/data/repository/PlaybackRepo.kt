package com.lanveren.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.lanveren.tv.core.Playback
import com.lanveren.tv.data.remote.safeApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Playback settings. We HOLD the server / account / device levels and RESOLVE them, together with
 * a channel level, into the flat values the player reads.
 *
 * Persisted in their own DataStore so the server / account / device levels are available on the
 * next launch. The live levels are also exposed as [levels].
 */
class PlaybackRepo(private val context: Context, private val apis: ApiProvider) {
    private val kServer = stringPreferencesKey("server")
    private val kAccount = stringPreferencesKey("account")
    private val kDevice = stringPreferencesKey("device")
    private val kSyncedAt = longPreferencesKey("synced_at")
    private val json = Json { ignoreUnknownKeys = true }

    private val _levels = MutableStateFlow(PlaybackLevels())

    /** The current playback levels, re-emitted whenever any level changes. */
    val levels: StateFlow<PlaybackLevels> = _levels

    // Persisted levels are flat JSON objects; stringify in, reduce out. Never throws — a corrupt
    // blob falls back to an empty level.
    private fun decode(s: String?): Map<String, Any?> = runCatching {
        // A missing blob reads as "{}", giving an empty level. Nested values and entries that
        // Playback.plain rejects are dropped.
        json.decodeFromString<JsonObject>(s ?: "{}").mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.let { Playback.plain(it)?.let { p -> k to p } }
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Entries that Playback.json maps to null are left out, so they are absent after a load.
     */
    private fun encode(m: Map<String, Any?>): String = JsonObject(
        m.mapNotNull { (k, v) -> Playback.json(v)?.let { k to it } }.toMap()
    ).toString()

    private fun plainMap(m: Map<String, JsonPrimitive>): Map<String, Any?> =
        m.mapNotNull { (k, v) -> Playback.plain(v)?.let { k to it } }.toMap()

    /** Load the persisted levels from disk. */
    suspend fun load() {
        // Reads a single snapshot; later disk changes reach _levels only through refresh() or
        // wipe().
        val p = context.playbackStore.data.first()
        _levels.value = PlaybackLevels(
            server = decode(p[kServer]), account = decode(p[kAccount]), device = decode(p[kDevice]),
            syncedAt = p[kSyncedAt] ?: 0, loaded = true,
        )
    }

    /** Fetch the levels from the server, publish them if they changed and persist them. */
    suspend fun refresh() {
        val dto = safeApi { apis.api.playerSettings() }
        val server = plainMap(dto.global)
        val account = plainMap(dto.account)
        val device = plainMap(dto.device)
        val now = System.currentTimeMillis()
        // Only publish when a level differs, so collectors of levels are not woken by an identical
        // fetch. In memory, syncedAt moves only with a change.
        if (server != _levels.value.server || account != _levels.value.account || device != _levels.value.device) {
            _levels.update { it.copy(server = server, account = account, device = device, syncedAt = now) }
        }
        // Written on every refresh, so the stored syncedAt is the time of the last fetch even when
        // nothing changed.
        context.playbackStore.edit {
            it[kServer] = encode(server); it[kAccount] = encode(account)
            it[kDevice] = encode(device); it[kSyncedAt] = now
        }
    }

    /** Build the fully-resolved config for a channel and the kind of device we're on. */
    fun resolve(channel: Map<String, Any?> = emptyMap(), isTv: Boolean): Playback.Config {
        val s = _levels.value
        // `auto` entries are dropped from the channel level so they don't override the server value.
        val chan = channel.filterValues { it != "auto" }
        // Channel values override server ones on duplicate keys; account and device are passed
        // separately.
        return Playback.resolve(s.server + chan, s.account, s.device, isTv)
    }

    /** Forget all synced playback state — memory and disk. */
    suspend fun wipe() {
        // loaded stays true so readers see empty levels, not a state that is still waiting on
        // load().
        _levels.update { PlaybackLevels(loaded = true) }
        context.playbackStore.edit {
            it.remove(kServer); it.remove(kAccount); it.remove(kDevice); it.remove(kSyncedAt)
        }
    }
}
