package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ───── Auth ─────
@Serializable
data class TokenDto(val token: String, @SerialName("user_id") val userId: Long = 0)
