/*
 * Decoded tariff: only id is required; a missing price becomes empty and missing days become 30.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TariffDto(
    val id: Int,
    val price: String = "",
    val days: Int = 30,
)
