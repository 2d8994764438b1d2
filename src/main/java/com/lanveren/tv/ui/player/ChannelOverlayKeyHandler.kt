/*
 * Turns D-pad key-down presses on the channel overlay into focus moves. Left asks the chip's
 * requester for focus, and right launches a coroutine that moves focus to the guide's top. Both
 * are consumed even when nothing moves, while key-ups and other keys fall through.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelOverlayKeyHandler(
    private val column: ColumnScope,
    private val showEpg: Boolean,
    private val navScope: CoroutineScope,
    private val chipFocus: FocusRequester,
    private val guideNav: GuideNav,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = with(column) {
        // Only handle key-down events
        if (event.type != KeyEventType.KeyDown) return@with false
        when (event.key) {
            Key.DirectionLeft -> {
                // runCatching stops a failing focus request, such as one on a requester not yet
                // attached to a node, from crashing the key callback; the press is still consumed.
                runCatching { chipFocus.requestFocus() }
                true
            }
            Key.DirectionRight -> {
                // Moves focus into the guide; without the EPG the event is swallowed.
                if (showEpg) {
                    // focusTop runs in a launched coroutine, so it may finish after this handler
                    // has already returned true.
                    navScope.launch { guideNav.focusTop() }
                }
                true
            }
            else -> false // other keys are not consumed
        }
    }
}
