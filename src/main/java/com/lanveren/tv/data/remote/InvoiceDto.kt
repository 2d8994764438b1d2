/*
 * Decodable invoice carrying a status string and an optional subscription.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to an empty status and null subscription.
 */
@Serializable
data class InvoiceDto(
    val status: String = "",
    val subscription: SubscriptionDto? = null,
)
