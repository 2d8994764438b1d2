/*
 * Immutable snapshot of the server, account and device setting maps, with sync time and a load
 * flag.
 */
package com.lanveren.tv.data.repository

data class PlaybackLevels(
    val server: Map<String, Any?> = emptyMap(),
    val account: Map<String, Any?> = emptyMap(),
    val device: Map<String, Any?> = emptyMap(),
    val syncedAt: Long = 0,
    val loaded: Boolean = false,
)
