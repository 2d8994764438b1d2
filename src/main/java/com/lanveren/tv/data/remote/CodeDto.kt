/*
 * Maps a JSON object carrying code, poll and qr strings; absent expires_in, interval and url keys
 * take the defaults below.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeDto(
    val code: String,
    val poll: String,
    @SerialName("expires_in") val expiresIn: Int = 600,
    val interval: Int = 3,
    val qr: String,
    val url: String = "",
)
