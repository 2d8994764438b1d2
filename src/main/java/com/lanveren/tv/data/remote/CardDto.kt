/*
 * Card data; every field has a default, so decoding tolerates missing keys.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CardDto(
    val brand: String = "card",
    val last4: String = "",
    val exp: String = "",
    val autorenew: Boolean = false,
)
