/*
 * Turns D-pad key-down events into moves on the live scrub bar. Left and right shift the shared
 * `drag` fraction by a step that grows with rapid repeats, clamped to the `lo`..`hi` bounds from
 * `bounds`, and schedule a commit 650 ms after the last press. Center or enter commits at once.
 * Repeat timing (`lastKey`, `streak`) and the pending `commitJob` live in caller-owned state, so
 * they persist between events.
 */
package com.lanveren.tv.ui.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.lanveren.tv.domain.model.Programme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// D-pad key handler for the live scrub bar: left/right move the scrub
// position, center/enter commits it.
internal class LiveScrubKeyHandler(
  private val span: Float,
  private val scope: CoroutineScope,
  private val lastKey: MutableState<Long>,
  private val streak: MutableIntState,
  private val bounds: State<Triple<Float, Float, Scrub>>,
  private val drag: MutableState<Float?>,
  private val programme: Programme?,
  private val commitJob: MutableState<Job?>,
) {
  operator fun invoke(e: KeyEvent): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    val dir = when (e.key) {
      Key.DirectionLeft -> -1
      Key.DirectionRight -> 1
      else -> 0
    }
    if (dir != 0) {
      // Key-repeat acceleration.
      val now = SystemClock.uptimeMillis()
      // A press within 450 ms of the previous one extends the streak; any slower press resets it
      // to 0.
      streak.intValue =
        if (now - lastKey.value < 450) streak.intValue + 1 else 0
      lastKey.value = now
      // With presses 400 ms apart, presses 1 to 3 (streak 0 to 2) move 30, the 4th moves 60, the
      // 9th 120 and the 16th 300.
      val step = when {
        streak.intValue > 14 -> 300
        streak.intValue > 7 -> 120
        streak.intValue > 2 -> 60
        else -> 30
      }
      val (lo, hi, scrub) = bounds.value
      // A drag in progress takes priority; otherwise the move starts from the marker's current
      // position.
      val baseline =
        drag.value ?: liveScrubPosition(programme, span, scrub.marker)
      if (dir < 0 && baseline <= 0.0005f && lo <= 0f) {
        // Pushing left at the start of the range seeks to before the
        // programme's start instead of clamping.
        commitJob.value?.cancel()
        drag.value = null
        scrub.onSeek(scrub.programme.start - step)
        return true
      }
      // The step is in span units, so dividing by span gives a fraction: step 30 with span 3600
      // moves about 0.0083.
      drag.value =
        (baseline + dir * step / span).coerceIn(lo, hi)
      scrub.onDrag() // surface the bar immediately on first press
      commitJob.value?.cancel()
      // Each press cancels the previous timer, so only the last press in a burst commits.
      commitJob.value = scope.launch {
        // Commit once the keys stop arriving.
        delay(650)
        liveScrubCommit(drag, commitJob, bounds, span)
      }
      return true
    }
    if (e.key == Key.DirectionCenter || e.key == Key.Enter ||
      e.key == Key.NumPadEnter
    ) {
      liveScrubCommit(drag, commitJob, bounds, span)
      // The key counts as handled only when no drag is left pending after the commit.
      return drag.value == null
    }
    return false
  }
}
