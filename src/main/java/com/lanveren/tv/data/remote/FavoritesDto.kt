package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Berbentuk `{"favorites": [idA, idB, ...]}` — array integer. */
@Serializable
data class FavoritesDto(
    val favorites: List<Int> = emptyList(),
)
