/*
 * Click callback that hands the stored channel to onPick on each invocation.
 */
package com.lanveren.tv.ui.player

import com.lanveren.tv.domain.model.Channel

internal class PickChannelAction(
    private val onPick: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onPick(channel)
    }
}
