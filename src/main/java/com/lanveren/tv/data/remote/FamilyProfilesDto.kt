package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Berbentuk `{items, current, limit, can_add}` — payload profil ada di field `items`.
 */
@Serializable
data class FamilyProfilesDto(
    val items: List<FamilyProfileDto> = emptyList(),
    val current: Int = 0,
    val limit: Int = 1,
    @SerialName("can_add") val canAdd: Boolean = false,
)
