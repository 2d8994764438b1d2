/*
 * Serializable stream description in which every field has a default, so omitted keys still
 * decode.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CastDto(
    val url: String = "",
    val progressive: String = "",
    val title: String = "",
    val logo: String? = null,
    @SerialName("content_type") val contentType: String = "application/x-mpegURL",
    val live: Boolean = true
)
