/*
 * Serializable channel payload; every field has a default, so keys missing from the input decode
 * as empty, false, zero or null.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The input key server_time fills serverTime.
 */
@Serializable
data class ChannelsDto(
    val items: List<ChannelDto> = emptyList(),
    val favorites: List<Int> = emptyList(),
    val recent: List<Int> = emptyList(),
    val active: Boolean = false,
    @SerialName("server_time") val serverTime: Long = 0L,
    val ads: AdsDto? = null,
)
