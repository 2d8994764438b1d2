/*
 * Setup response; decoding requires url, while id may be absent.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CardSetupDto(
    val url: String,
    val id: String = "",
)
