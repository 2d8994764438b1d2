/*
 * Purchase request body; tariffId serializes as tariff_id, and promo defaults to null.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BuyReq(
    @SerialName("tariff_id") val tariffId: Int,
    val method: String,
    val promo: String? = null,
)
