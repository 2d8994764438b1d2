package com.lanveren.tv.cast

/** State Cast untuk UI (tombol + kontrol). */
data class CastUi(
    val available: Boolean = false,
    val routes: List<CastRoute> = emptyList(),
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val device: String = "",
    val castingTitle: String = "",
    val paused: Boolean = false,
)
