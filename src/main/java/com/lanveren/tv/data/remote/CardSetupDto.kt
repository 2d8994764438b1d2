package com.lanveren.tv.data.remote

/**
 * url is required, so a response without it fails to decode.
 */
@kotlinx.serialization.Serializable
data class CardSetupDto(
    val url: String,
    val id: String = "",
)
