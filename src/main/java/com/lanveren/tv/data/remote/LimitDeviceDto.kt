package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A device reported when the device limit is reached. Fields may be empty.
@Serializable
data class LimitDeviceDto(
    val name: String = "",
    @SerialName("last_seen") val lastSeen: Long = 0L,
)
