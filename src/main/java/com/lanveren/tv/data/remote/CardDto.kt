package com.lanveren.tv.data.remote

/**
 * Every field has a default, so missing JSON keys decode without failing.
 */
@kotlinx.serialization.Serializable
data class CardDto(
    val brand: String = "card",
    val last4: String = "",
    val exp: String = "",
    val autorenew: Boolean = false,
)
