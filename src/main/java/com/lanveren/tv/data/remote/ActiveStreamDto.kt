package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entry for one active stream. Every field has a default, so fields
 * missing from the JSON take their default values.
 */
@Serializable
data class ActiveStreamDto(
    val lease: String = "",
    val device: String = "",
    val platform: String = "",
    @SerialName("channel_id") val channelId: Int? = null,
    val channel: String = "",
    val since: Long = 0, // 0 if missing
    @SerialName("this") val `this`: Boolean = false,
)
