/*
 * Device response whose name is read from the device_name key; missing fields fall back to false
 * or empty.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TvDto(
    val ok: Boolean = false,
    @SerialName("device_name") val deviceName: String = "",
)
