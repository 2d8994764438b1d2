package com.lanveren.tv.ui.home

import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.domain.model.Channel

/**
 * Minta stream untuk saluran; respons diabaikan bila saluran aktif sudah berganti.
 * Status 409 diteruskan ke onLimit.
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
