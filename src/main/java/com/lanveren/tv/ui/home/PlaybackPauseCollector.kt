package com.lanveren.tv.ui.home

import com.lanveren.tv.player.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

/** Paksa jeda saat iklan aktif. */
internal class PlaybackPauseCollector(private val viewModel: TvViewModel) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        // Re-pauses on every playing emission while an ad is shown.
        if (value.playing && viewModel.ui.value.ad) viewModel.player.player.pause()
    }
}
