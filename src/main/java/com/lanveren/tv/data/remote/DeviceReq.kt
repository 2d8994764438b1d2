/*
 * Serializes a single DeviceDto nested under the key device.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable data class DeviceReq(val device: DeviceDto)
