/*
 * Immutable record for one device, flagging TV type and the current device.
 */
package com.lanveren.tv.domain.model

data class AppDevice(
    val id: String,
    val name: String,
    val isTv: Boolean,
    val current: Boolean,
    val lastSeen: Long,
)
