package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment settings: the payment provider and which payment methods are
 * enabled.
 */
@Serializable
data class PaymentsDto(
    val provider: String = "",
    val card: Boolean = false,
    val free: Boolean = false,
    @SerialName("saved_cards") val savedCards: Boolean = false,
)
