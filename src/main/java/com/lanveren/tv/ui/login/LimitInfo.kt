package com.lanveren.tv.ui.login

import com.lanveren.tv.data.remote.LimitDeviceDto

// Device limit together with the list of devices
data class LimitInfo(val limit: Int, val devices: List<LimitDeviceDto>)
