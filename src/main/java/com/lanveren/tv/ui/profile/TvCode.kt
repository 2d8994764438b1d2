/*
 * Immutable TV-code state; defaults are empty code, no device, flags false.
 */
package com.lanveren.tv.ui.profile

data class TvCode(
    val code: String = "",
    val device: String? = null,
    val done: Boolean = false,
    val busy: Boolean = false,
)
