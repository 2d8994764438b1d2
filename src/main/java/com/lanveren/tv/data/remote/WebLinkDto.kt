/*
 * Wraps a single URL string for kotlinx serialization.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/**
 * The url property has no default, so decoding input that lacks it throws.
 */
@Serializable
data class WebLinkDto(val url: String)
