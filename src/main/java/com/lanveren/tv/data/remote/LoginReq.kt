/*
 * Serializable holder pairing login credentials with a DeviceDto describing the device.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(
    val login: String,
    val password: String,
    val device: DeviceDto,
)
