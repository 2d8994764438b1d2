/*
 * Serializable device record; platform, current and last_seen fall back to defaults when absent
 * from the payload.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppDeviceDto(
    val id: String,
    val name: String,
    val platform: String = "android",
    val current: Boolean = false,
    @SerialName("last_seen") val lastSeen: Long = 0,
)
