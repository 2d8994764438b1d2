/*
 * Serializable single-flag result whose ok defaults to true when decoded input omits it.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OkDto(
    val ok: Boolean = true,
)
