package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** The promo code a price was computed with. */
@Serializable
data class PromoInfoDto(val code: String = "")
