package com.lanveren.tv.ui.home

import com.lanveren.tv.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

/** Forces a pause while an ad is active. */
internal class PlaybackPauseCollector(private val viewModel: TvViewModel) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // Re-pauses on every playing emission while an ad is shown.
        if (value.playing && viewModel.ui.value.ad) viewModel.player.player.pause()
    }
}
