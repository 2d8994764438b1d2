/*
 * Plain data holder for a subscription's tariff id, price, days, expiry, time left and state.
 */
package com.lanveren.tv.domain.model

data class Subscription(
    val tariffId: Int,
    val price: String,
    val days: Int,
    val expiresAt: Long,
    val secondsLeft: Long,
    val state: String,
)
