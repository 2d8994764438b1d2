package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Poll response; every field may be absent. */
@Serializable
data class PollDto(
    val status: String? = null,
    val token: String? = null,
    @SerialName("user_id") val userId: Long? = null,
)
