/*
 * Serializable wrapper holding one optional card, which is null when the input omits it.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CardWrapDto(
    val card: CardDto? = null
)
