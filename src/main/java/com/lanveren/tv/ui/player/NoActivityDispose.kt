package com.lanveren.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

/** Disposable with nothing to undo. */
internal object NoActivityDispose : DisposableEffectResult {
    /**
     * A single shared instance, so nothing is allocated per effect.
     */
    override fun dispose() {}
}
