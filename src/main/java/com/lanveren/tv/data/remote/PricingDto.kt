/*
 * Pricing payload in which every field has a default, so keys absent from decoded JSON take
 * fallback values.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts are kept as strings, discount falls back to "0", and bonus_days maps to bonusDays.
 */
@Serializable
data class PricingDto(
    val amount: String = "",
    val base: String = "",
    val discount: String = "0",
    @SerialName("bonus_days") val bonusDays: Int = 0,
    val promo: PromoInfoDto? = null,
)
