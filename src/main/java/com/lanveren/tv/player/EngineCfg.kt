package com.lanveren.tv.player

/**
 * Playback engine config.
 */
data class EngineCfg(
    val decoder: String = "auto",
    val buffer: String = "balanced",
    val safe: Boolean = false,
    val plain: Boolean = false,
)
