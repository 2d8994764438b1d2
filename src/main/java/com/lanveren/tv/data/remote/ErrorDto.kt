/*
 * Serializable error payload carrying a code, a message and optional limit, device, active-stream
 * and upgrade details.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload with any subset of keys decodes; a missing error reads
 * as "server", and the serialized key retry_after fills retryAfter.
 */
@Serializable
data class ErrorDto(
  val error: String = "server",
  val message: String = "",
  val limit: Int? = null,
  val devices: List<LimitDeviceDto> = emptyList(),
  @SerialName("retry_after") val retryAfter: Int? = null,
  val active: List<ActiveStreamDto> = emptyList(),
  val upgrade: List<UpgradeDto> = emptyList(),
)
