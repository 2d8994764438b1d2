package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Single transaction row. */
@Serializable
data class TxDto(
    val id: Long = 0,
    val ts: Long = 0,
    val kind: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    val currency: String = "USD",
    val status: String = "",
    @SerialName("tariff_id") val tariffId: Int? = null,
    val days: Int? = null,
)
