package com.lanveren.tv.data.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Tiny singleton bus that surfaces session-ending signals (revoked /
 * expired / blocked) to its collectors.
 */
object SessionEvents {
    private val _events = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<SessionEvent> = _events
    /**
     * Never suspends; the event is dropped when nobody is collecting or four are already queued.
     */
    fun emit(e: SessionEvent) { _events.tryEmit(e) }
}
