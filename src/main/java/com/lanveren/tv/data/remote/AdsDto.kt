package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Ads settings; every field is optional and falls back to its default. */
@Serializable
data class AdsDto(
    val interval: Int = 900,
    val skip: Int = 0,
    val home: Boolean = true,
    val url: String = "",
    val videos: Map<String, String> = emptyMap(),
)
