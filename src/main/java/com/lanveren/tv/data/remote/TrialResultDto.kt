/*
 * Trial response decoded by kotlinx.serialization; a missing status becomes empty and a missing
 * subscription becomes null.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TrialResultDto(
    val status: String = "",
    val subscription: SubscriptionDto? = null
)
