package com.lanveren.tv.ui.home

import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import kotlinx.coroutines.delay

/** Waits [delayMs], then plays a 4-hour timeshift from [start]. */
internal suspend fun timeshiftAfterDelay(
    viewModel: TvViewModel,
    delayMs: Long,
    ch: Channel,
    start: Long,
    title: String,
) {
    delay(delayMs)
    viewModel.tsPending = null
    // TIMESHIFT_SEC is four hours in seconds, so start 1000 ends at 15400.
    viewModel.play(ch, Programme(start, start + TIMESHIFT_SEC, title), timeshift = true)
}
