package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Envelope holding a single [ReferralDto]. */
@Serializable
data class ReferralWrapDto(val referral: ReferralDto = ReferralDto())
