/*
 * Holds the decoded purchase response; every field has a default, so absent JSON keys become "" or
 * null instead of failing.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class BuyDto(
    val status: String = "",
    val url: String? = null,
    @SerialName("invoice_id") val invoiceId: Long? = null,
    val subscription: SubscriptionDto? = null,
)
