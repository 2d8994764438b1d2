package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** One guide entry; start and stop are unix seconds. */
@Serializable
data class ProgrammeDto(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String = "",
)
