/*
 * Pointer-input block that calls onClose on each tap in the given scope, suspending inside
 * detectTapGestures while input is active.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Any tap closes the overlay. */
internal class ChannelOverlayTapCloser(
    private val onClose: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { onClose() })
    }

}
