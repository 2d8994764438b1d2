package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** { trial: {...}, referral: {...}, promo: {...} } */
@Serializable
data class GrowthDto(
    val trial: TrialDto = TrialDto(),
    val referral: ReferralDto = ReferralDto(),
    val promo: PromoFlagDto = PromoFlagDto(),
)
