/*
 * Holds one stream entry decoded from JSON by kotlinx.serialization: its URL plus optional DRM,
 * headers, fallback, settings and cast data.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only url lacks a default, so JSON missing any other key still decodes; the license_url key fills
 * licenseUrl.
 */
@Serializable
data class StreamDto(
  val url: String,
  val id: Int = 0,
  val drm: String? = null,
  @SerialName("license_url") val licenseUrl: String? = null,
  val headers: Map<String, String> = emptyMap(),
  val fallback: String? = null,
  val settings: Map<String, JsonPrimitive> = emptyMap(),
  val thumb: String? = null,
  val lease: String? = null,
  val cast: CastDto? = null,
)
