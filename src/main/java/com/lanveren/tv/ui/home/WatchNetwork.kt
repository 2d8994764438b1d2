package com.lanveren.tv.ui.home

import com.lanveren.tv.core.NetworkMonitor
import kotlinx.coroutines.CoroutineScope

/** Watches network changes; this block never finishes (infinite collect). */
internal suspend fun CoroutineScope.watchNetwork(monitor: NetworkMonitor, viewModel: TvViewModel) {
    // Seeded with the current epoch, so the first emission restarts nothing.
    monitor.state.collect(NetStateCollector(viewModel, this, monitor.state.value.epoch))
}
