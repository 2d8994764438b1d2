package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Backend family profile row. */
@Serializable
data class FamilyProfileDto(
    val id: Int = 0,
    val name: String = "",
    val main: Boolean = false,
    val kids: Boolean = false,
    val color: String = "",
)
