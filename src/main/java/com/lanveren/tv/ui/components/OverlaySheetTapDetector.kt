package com.lanveren.tv.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps on the overlay with a no-op handler.
 */
internal suspend fun PointerInputScope.detectOverlayTaps() {
    // The empty handler still consumes each tap, keeping it from content below.
    detectTapGestures(onTap = {})
}
