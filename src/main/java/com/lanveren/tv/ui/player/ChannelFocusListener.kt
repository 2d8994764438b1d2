package com.lanveren.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.lanveren.tv.domain.model.Channel

/**
 * Records the channel as the focused one when its row gains focus.
 */
internal class ChannelFocusListener(
    private val channel: Channel,
    private val focused: MutableState<Channel?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus leaves the value unchanged, so it keeps the last focused channel.
        if (focusState.isFocused) {
            focused.value = channel
        }
    }
}
