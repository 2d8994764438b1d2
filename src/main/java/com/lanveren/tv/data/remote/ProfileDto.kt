/*
 * Holds a decoded account profile: user, balance in cents, subscription, tariffs, device, card and
 * payments.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user must be present when decoding; every other property falls back to its default if its
 * key is missing.
 */
@Serializable
data class ProfileDto(
    val user: UserDto,
    @SerialName("balance_cents") val balanceCents: Long = 0,
    val subscription: SubscriptionDto? = null,
    val tariff: TariffDto? = null,
    val tariffs: List<TariffDto> = emptyList(),
    val active: Boolean = false,
    val bot: String = "ExampleStreamBot",
    @SerialName("renew_url") val renewUrl: String = "",
    val device: CurrentDeviceDto = CurrentDeviceDto(),
    val card: CardDto? = null,
    val payments: PaymentsDto = PaymentsDto(),
)
