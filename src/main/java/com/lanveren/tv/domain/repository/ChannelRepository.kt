package com.lanveren.tv.domain.repository

import com.lanveren.tv.domain.model.Catalog
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.domain.model.Stream
import kotlinx.coroutines.flow.Flow

/**
 * Channels + EPG.
 */
interface ChannelRepository {
    /**
     * The element type is nullable, so collectors must handle a missing catalog.
     */
    val catalog: Flow<Catalog?>
    suspend fun refresh(lang: String)
    /**
     * archive is a pair of Longs, null when not given; prefetch defaults to false.
     */
    suspend fun stream(channelId: Int, archive: Pair<Long, Long>? = null, prefetch: Boolean = false): Stream
    suspend fun programmes(channelId: Int, lang: String, from: Long, to: Long): List<Programme>
    /**
     * Returns the playback state the server reports for the lease ("live" when absent).
     */
    suspend fun ping(lease: String, channelId: Int): String
    suspend fun stopPlayback(lease: String)
    suspend fun setFavorite(channelId: Int, on: Boolean)
    suspend fun kick(lease: String)
    // Reports the player's state to the server.
    suspend fun report(data: Map<String, String>)
    suspend fun wipe()
}
