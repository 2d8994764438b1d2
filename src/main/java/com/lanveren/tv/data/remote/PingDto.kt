package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/**
 * Ping response; [state] falls back to "live" when the field is absent.
 */
@Serializable
data class PingDto(
    val state: String = "live",
)
