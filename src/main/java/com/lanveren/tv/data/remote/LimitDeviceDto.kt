package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Perangkat yang dilaporkan saat batas device tercapai. Field bisa kosong.
@Serializable
data class LimitDeviceDto(
    val name: String = "",
    @SerialName("last_seen") val lastSeen: Long = 0L,
)
