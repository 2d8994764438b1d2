package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** The account's active streams. */
@Serializable
data class ActiveListDto(val items: List<ActiveStreamDto> = emptyList())
