package com.lanveren.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.lanveren.tv.cast.CastManager

// Stops cast discovery when the effect leaves the composition.
class CastDiscoveryDisposable : DisposableEffectResult {
  override fun dispose() {
    // Runs when the owning effect leaves composition or restarts on a key change.
    CastManager.stopDiscovery()
  }
}
