package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Free trial status
@Serializable
data class TrialDto(
    val enabled: Boolean = false,
    val eligible: Boolean = false,
    val reason: String = "",
    val days: Int = 0,
    val active: Boolean = false,
    @SerialName("ends_at") val endsAt: Long? = null,
)
