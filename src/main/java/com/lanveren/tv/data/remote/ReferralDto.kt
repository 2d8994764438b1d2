package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// Invite-a-friend program data + the claim flag.
@Serializable
data class ReferralDto(
    val enabled: Boolean = false,
    val code: String = "",
    val link: String = "",
    @SerialName("bot_link") val botLink: String = "",
    @SerialName("referrer_days") val referrerDays: Int = 0,
    @SerialName("friend_days") val friendDays: Int = 0,
    val invited: Int = 0,
    val rewarded: Int = 0,
    @SerialName("days_earned") val daysEarned: Int = 0,
    @SerialName("pending_days") val pendingDays: Int = 0,
    @SerialName("invited_by") val invitedBy: String? = null,
    @SerialName("can_claim") val canClaim: Boolean = false,
)
