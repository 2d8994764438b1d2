package com.lanveren.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Shared no-op result; dispose leaves all state untouched.
 */
internal object FullScreenNoopDisposeSecond : DisposableEffectResult {
    override fun dispose() {}
}
