/*
 * Serializable device record; appVersion maps to the JSON key app_version, and a missing
 * appVersion or prev decodes as empty.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: String,
    val name: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String = "",
    val prev: String = "",
)
