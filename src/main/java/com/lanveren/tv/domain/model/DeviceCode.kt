package com.lanveren.tv.domain.model

/** TV login code. */
data class DeviceCode(
    val code: String,
    val poll: String,
    val expiresAtMs: Long,
    val intervalMs: Long,
    val qr: String,
    val url: String,
)
