package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Prices a tariff with an optional promo code. */
@Serializable
data class PromoCheckReq(
    @SerialName("tariff_id") val tariffId: Int,
    val code: String? = null,
)
