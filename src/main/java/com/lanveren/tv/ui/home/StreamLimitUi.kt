package com.lanveren.tv.ui.home

import com.lanveren.tv.data.remote.ActiveStreamDto

/** Stream-limit modal payload. */
data class StreamLimitUi(
    val limit: Int,
    val active: List<ActiveStreamDto>,
    val canUpgrade: Boolean,
)
