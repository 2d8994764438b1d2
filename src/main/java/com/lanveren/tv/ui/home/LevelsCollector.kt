/*
 * Each PlaybackLevels emission becomes one TvViewModel.applyConfig call; the collector holds no
 * state.
 */
package com.lanveren.tv.ui.home

import com.lanveren.tv.data.repository.PlaybackLevels
import kotlinx.coroutines.flow.FlowCollector

/** Reapplies the config when [PlaybackLevels] changes. */
internal class LevelsCollector(private val viewModel: TvViewModel) : FlowCollector<PlaybackLevels> {
    /**
     * The value itself is unused; repeated values still rerun applyConfig.
     */
    override suspend fun emit(value: PlaybackLevels) { viewModel.applyConfig() }
}
