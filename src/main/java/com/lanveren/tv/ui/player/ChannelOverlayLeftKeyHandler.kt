/*
 * Key handler for a row: a LEFT key-down asks first for focus and is reported handled.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** D-pad LEFT moves focus to the anchored channel card; the event is consumed. */
internal class ChannelOverlayLeftKeyHandler(
    private val row: RowScope,
    private val first: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Key-up events and every other key pass through unhandled.
        if (ev.type != KeyEventType.KeyDown || ev.key != Key.DirectionLeft) return false
        // Any exception from requestFocus is swallowed, so the key still counts as handled.
        row.runCatching { first.requestFocus() }
        return true
    }

}
