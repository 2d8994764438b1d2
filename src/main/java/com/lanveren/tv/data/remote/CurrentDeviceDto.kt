/*
 * Serializable device id and name, each optional when decoded.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CurrentDeviceDto(val id: String = "", val name: String = "")
