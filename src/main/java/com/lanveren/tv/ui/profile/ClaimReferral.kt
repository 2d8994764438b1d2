package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.ReferralWrapDto

/** Claims a referral code (the code is trimmed and upper-cased). */
suspend fun BunoApi.claimReferral(code: String): ReferralWrapDto =
    referralClaim(mapOf("code" to code.trim().uppercase()))
