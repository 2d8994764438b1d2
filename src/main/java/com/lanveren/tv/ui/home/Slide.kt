package com.lanveren.tv.ui.home

import com.lanveren.tv.domain.model.Channel

/** One row of the "What's On" pager. */
data class Slide(
    val channel: Channel?,
    /** Small label shown above the title. */
    val kicker: String,
    val title: String,
    val sub: String?,
    /** Progress along the current programme; null when there is none. */
    val progress: Float?,
    val action: String,
)
