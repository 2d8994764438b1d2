package com.lanveren.tv.ui.player

/** Datos de búsqueda para la barra inferior: posición, duración y callbacks. */
data class Seek(
    val pos: Long,
    val dur: Long,
    val onSeekBy: (Long) -> Unit,
    val onSeekTo: (Long) -> Unit,
    val onDrag: () -> Unit,
    val onPeek: (Long, Float) -> Unit = { _, _ -> }
)
