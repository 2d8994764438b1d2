/*
 * Turns the pending scrub fraction into an absolute seek within the programme, and clears the
 * pending job and fraction.
 */
package com.lanveren.tv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Job

// Commits the pending scrub position once key input has settled.
internal fun liveScrubCommit(
  drag: MutableState<Float?>,
  commitJob: MutableState<Job?>,
  bounds: State<Triple<Float, Float, Scrub>>,
  span: Float,
) {
  commitJob.value = null
  val fr = drag.value ?: return
  drag.value = null
  // For example, fr 0.25 with span 3600000 seeks to the programme start plus 900000.
  bounds.value.third.let { scrub ->
    scrub.onSeek(scrub.programme.start + (fr * span).toLong())
  }
}
