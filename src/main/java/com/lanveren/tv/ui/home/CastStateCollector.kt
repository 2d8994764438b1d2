package com.lanveren.tv.ui.home

import com.lanveren.tv.cast.CastUi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** When Cast connects, the local player stops, prefetch is cancelled and status becomes CASTING. */
internal class CastStateCollector(private val viewModel: TvViewModel) : FlowCollector<CastUi> {
    override suspend fun emit(value: CastUi) {
        // The CASTING check makes repeated connected emissions a no-op, so stop and cancel run
        // once per cast.
        if (value.connected && viewModel.ui.value.playerOpen &&
            viewModel.ui.value.status != StreamStatus.CASTING
        ) {
            viewModel.player.stop()
            viewModel.cancelPrefetch()
            viewModel.ui.update { it.copy(status = StreamStatus.CASTING) }
        }
    }
}
