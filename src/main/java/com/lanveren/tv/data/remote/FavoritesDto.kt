package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Shaped as `{"favorites": [idA, idB, ...]}`: an integer array. */
@Serializable
data class FavoritesDto(
    val favorites: List<Int> = emptyList(),
)
