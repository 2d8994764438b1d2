/*
 * Holds one subscription record decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to properties.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only tariff_id is required; a missing state decodes as "expired", and missing times decode as
 * zero.
 */
@Serializable
data class SubscriptionDto(
    @SerialName("tariff_id") val tariffId: Int,
    val price: String? = null,
    val days: Int? = null,
    @SerialName("paid_at") val paidAt: Long = 0,
    @SerialName("expires_at") val expiresAt: Long = 0,
    @SerialName("seconds_left") val secondsLeft: Long = 0,
    val state: String = "expired",
)
