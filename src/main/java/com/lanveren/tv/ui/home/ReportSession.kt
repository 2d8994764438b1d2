package com.lanveren.tv.ui.home

import android.os.Build

/** Sends a report (best-effort) with channel and archive info from [state], plus device info. */
internal suspend fun reportSession(viewModel: TvViewModel, event: Map<String, String>, state: TvState) {
    // Failures are swallowed. Archive is encoded start-duration: start 1000, stop 4600 gives
    // "1000-3600"; no channel sends 0.
    runCatching {
        viewModel.repo.report(
            event +
                mapOf(
                    "channel" to (state.current?.id ?: 0).toString(),
                    "archive" to (state.archive?.let { "${it.start}-${it.stop - it.start}" } ?: ""),
                    "device" to "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}",
                ),
        )
    }
}
