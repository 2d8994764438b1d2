/*
 * Dispose result with an empty dispose, for effects that have nothing to undo.
 */
package com.lanveren.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal object NotFullScreenDispose : DisposableEffectResult {
    override fun dispose() {}
}
