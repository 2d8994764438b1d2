package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A channel as returned by the backend. */
@Serializable
data class ChannelDto(
    val id: Int,
    val num: Int = 0,
    val name: String,
    val category: String = "other",
    val logo: String = "",
    val hd: Boolean = true,
    val demo: Boolean = false,
    val epg: List<ProgrammeDto> = emptyList(),
    @SerialName("logo_bg") val logoBg: String? = null,
    val catchup: List<Long>? = null,
)
