package com.lanveren.tv.domain.model

import com.lanveren.tv.data.remote.CastDto

/**
 * Domain model of the stream response.
 */
data class Stream(
    val url: String,
    val drm: String? = null,
    val licenseUrl: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val fallback: String? = null,
    val settings: Map<String, Any> = emptyMap(),
    val archive: Boolean = false,
    val thumb: String? = null,
    val lease: String? = null,
    val cast: CastDto? = null,
)
