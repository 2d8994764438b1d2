/*
 * Pairs a pricing block with a day count; each falls back to its default when missing.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PricingWrapDto(val pricing: PricingDto = PricingDto(), val days: Int = 0)
