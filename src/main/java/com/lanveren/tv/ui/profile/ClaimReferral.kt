package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.ReferralWrapDto

/** Активация реферального кода (код обрезается и приводится к верхнему регистру). */
suspend fun BunoApi.claimReferral(code: String): ReferralWrapDto =
    referralClaim(mapOf("code" to code.trim().uppercase()))
