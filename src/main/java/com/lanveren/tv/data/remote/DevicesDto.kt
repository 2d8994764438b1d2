/*
 * Holds a list of AppDeviceDto items; an absent limit decodes as 3 and absent items as an empty
 * list.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DevicesDto(val limit: Int = 3, val items: List<AppDeviceDto> = emptyList())
