package com.lanveren.tv.ui.home

import com.lanveren.tv.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Auto-failover to the next channel (`step(1)`) when playback fails while the player is open,
 * once per channel.
 */
internal class FailoverCollector(private val viewModel: TvViewModel) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // No current channel means nothing to fail over.
        val cur = viewModel.ui.value.current ?: return
        if (value.failed && viewModel.ui.value.playerOpen &&
            viewModel.failHandledFor != cur.id &&
            viewModel.playback.resolve(viewModel.channelSettings, viewModel.isTv).nextOnFail
        ) {
            // Recorded before stepping so later failed emissions for this channel don't step
            // again.
            viewModel.failHandledFor = cur.id
            viewModel.step(1)
        }
    }
}
