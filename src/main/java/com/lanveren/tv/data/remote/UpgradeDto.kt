package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A tariff that would lift the stream limit. */
@Serializable
data class UpgradeDto(@SerialName("tariff_id") val tariffId: Int = 0)
