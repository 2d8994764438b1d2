package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shaped as `{items, current, limit, can_add}`; the profiles are in the `items` field.
 */
@Serializable
data class FamilyProfilesDto(
    val items: List<FamilyProfileDto> = emptyList(),
    val current: Int = 0,
    val limit: Int = 1,
    @SerialName("can_add") val canAdd: Boolean = false,
)
