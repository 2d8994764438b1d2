package com.lanveren.tv.ui.login

import com.lanveren.tv.data.remote.LimitDeviceDto

// Batas jumlah device beserta daftar device-nya
data class LimitInfo(val limit: Int, val devices: List<LimitDeviceDto>)
