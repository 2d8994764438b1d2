package com.lanveren.tv.ui.player

/** Seek data for the bottom bar: position, duration and callbacks. */
data class Seek(
    val pos: Long,
    val dur: Long,
    val onSeekBy: (Long) -> Unit,
    val onSeekTo: (Long) -> Unit,
    val onDrag: () -> Unit,
    val onPeek: (Long, Float) -> Unit = { _, _ -> }
)
