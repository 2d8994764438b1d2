package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Whether promo codes are accepted. */
@Serializable
data class PromoFlagDto(val enabled: Boolean = false)
