package com.lanveren.tv.ui.player

import com.lanveren.tv.domain.model.Programme

/** Data for scrubbing through time over a guide programme. */
data class Scrub(
    val programme: Programme,
    val marker: Long,
    val now: Long,
    val minT: Long?,
    val onSeek: (Long) -> Unit,
    val onDrag: () -> Unit,
    val onPeek: (Long, Float) -> Unit = { _, _ -> },
    val preview: Boolean = false
)
