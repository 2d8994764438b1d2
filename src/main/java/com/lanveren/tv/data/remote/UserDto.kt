package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in account; every name part may be absent. */
@Serializable
data class UserDto(
    val id: Long = 0,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val username: String? = null,
    @SerialName("iptv_login") val iptvLogin: String? = null,
    val email: String? = null,
    val telegram: Boolean? = null,
)
