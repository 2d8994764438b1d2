package com.lanveren.tv.cast

/** Cast state for the UI (button + controls). */
data class CastUi(
    val available: Boolean = false,
    val routes: List<CastRoute> = emptyList(),
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val device: String = "",
    val castingTitle: String = "",
    val paused: Boolean = false,
)
