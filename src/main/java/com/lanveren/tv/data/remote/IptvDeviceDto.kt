package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One row of the device list.
@Serializable
data class IptvDeviceDto(
    val id: String = "",
    val name: String = "",
    val platform: String = "",
    @SerialName("last_seen") val lastSeen: Long? = null,
)
