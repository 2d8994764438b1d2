package com.lanveren.tv.ui.home

import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.domain.model.Channel

/**
 * Requests a stream for the channel; the response is ignored if the active channel changed.
 * Status 409 is passed to onLimit.
 */
internal suspend fun startStream(viewModel: TvViewModel, ch: Channel) {
    try {
        val s = viewModel.repo.stream(ch.id)
        // Re-checked after the suspending call; the user may have switched channels meanwhile.
        if (viewModel.ui.value.current?.id == ch.id) viewModel.startSession(s)
    } catch (e: ApiException) {
        // Other API errors are dropped.
        if (e.status == 409 && viewModel.ui.value.current?.id == ch.id) viewModel.onLimit(e)
    }
}
