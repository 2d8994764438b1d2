/*
 * Follows one press on the scrub bar. The x position divided by the bar width, clamped to the
 * first two bounds values, becomes the drag fraction, and each move also calls onDrag. When that
 * pointer is released or lost, the last fraction is turned into a seek and the drag is cleared.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.liveScrubDrag(
  barWidth: MutableIntState,
  bounds: State<Triple<Float, Float, Scrub>>,
  drag: MutableState<Float?>,
  span: Float,
) {
  val down = awaitFirstDown()
  down.consume()
  drag.value = (down.position.x / barWidth.intValue).coerceIn(
    bounds.value.first,
    bounds.value.second,
  )
  bounds.value.third.onDrag()
  // last known pointer x, used to commit when the pointer is released or lost
  var x = down.position.x
  while (true) {
    val event = awaitPointerEvent()
    val change = event.changes.firstOrNull { it.id == down.id }
    // A missing change means this pointer is gone from the event. Either way the commit uses the
    // last stored x, because change may be null here.
    if (change == null || !change.pressed) {
      val fr = (x / barWidth.intValue).coerceIn(
        bounds.value.first,
        bounds.value.second,
      )
      drag.value = null
      bounds.value.third.let { scrub ->
        scrub.onSeek(scrub.programme.start + (fr * span).toLong())
      }
      break
    } else {
      x = change.position.x
      drag.value = (x / barWidth.intValue).coerceIn(
        bounds.value.first,
        bounds.value.second,
      )
      change.consume()
      bounds.value.third.onDrag()
    }
  }
}
