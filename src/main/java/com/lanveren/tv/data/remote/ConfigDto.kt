/*
 * Maps a JSON configuration object with kotlinx.serialization, reading snake_case keys through
 * SerialName.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object still yields a complete config built from
 * these values.
 */
@Serializable
data class ConfigDto(
    val bot: String = "Example_Bot",
    val site: String = "https://tv-service.example",
    @SerialName("tv_url") val tvUrl: String = "https://tv-service.example/tv",
    val support: String = "https://t.me/example_support",
    @SerialName("device_limit") val deviceLimit: Int = 3,
    @SerialName("min_version") val minVersion: Int = 1,
)
