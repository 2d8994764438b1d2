package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** IPTV access: login, password, playlist and the devices using them. A null login means none. */
@Serializable
data class AccessDto(
    val login: String? = null,
    val password: String? = null,
    @SerialName("playlist_url") val playlistUrl: String = "",
    val devices: List<IptvDeviceDto> = emptyList(),
)
