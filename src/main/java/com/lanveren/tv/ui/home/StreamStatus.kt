/*
 * Lists the eight states a player-state label can show.
 */
package com.lanveren.tv.ui.home

/** Player-state label. */
enum class StreamStatus {
    IDLE, LOADING, PLAYING, INACTIVE, ERROR, LIMIT, KICKED, CASTING
}
