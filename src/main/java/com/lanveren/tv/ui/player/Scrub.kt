package com.lanveren.tv.ui.player

import com.lanveren.tv.domain.model.Programme

/** Datos para desplazarse en el tiempo sobre un programa de la guía. */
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
