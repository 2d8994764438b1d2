package com.lanveren.tv.ui.home

import com.lanveren.tv.core.NetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Updates offline state; on a new network epoch, restarts the player (if open), reloads data. */
internal class NetStateCollector(
    private val viewModel: TvViewModel,
    private val scope: CoroutineScope,
    private var epoch: Int,
) : FlowCollector<NetState> {
    override suspend fun emit(value: NetState) {
        viewModel.ui.update { it.copy(offline = !value.online) }
        // Only a new epoch restarts and reloads; same-epoch emissions only update the offline
        // flag.
        if (value.epoch != epoch) {
            epoch = value.epoch
            if (viewModel.ui.value.playerOpen) viewModel.restartAfterNetwork()
            // Launched so refresh doesn't block later emissions.
            scope.launch { viewModel.refresh() }
        }
    }
}
