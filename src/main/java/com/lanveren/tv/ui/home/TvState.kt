/*
 * Holds the home screen's full UI state as one immutable value whose defaults describe a fresh
 * screen: loading, no channel, idle player, overlay closed.
 */
package com.lanveren.tv.ui.home

import com.lanveren.tv.core.ServerClock
import com.lanveren.tv.domain.model.Catalog
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.model.Programme

/**
 * Every field has a default, so TvState() is the start state; now is read from ServerClock only
 * when omitted, so copy() keeps the previous time.
 */
data class TvState(
    val catalog: Catalog = Catalog(),
    val filter: Filter = Filter.All,
    val query: String = "",
    val list: List<Channel> = emptyList(),
    val filters: List<Filter> = listOf(Filter.All, Filter.Favorites),
    val loading: Boolean = true,
    val offline: Boolean = false,
    val current: Channel? = null,
    val archive: Programme? = null,
    val status: StreamStatus = StreamStatus.IDLE,
    // ── player overlay ───────────────────────────────────────────────
    val playerOpen: Boolean = false,
    val mini: Boolean = false,
    val timeshift: Boolean = false,
    val noNetwork: Boolean = false,
    val note: Int? = null,
    val digits: String = "",
    val ad: Boolean = false,
    /** Set when the server rejected the play over the plan's connection limit. */
    val limit: StreamLimitUi? = null,
    /** Server-synced wall-clock. */
    val now: Long = ServerClock.now(),
)
