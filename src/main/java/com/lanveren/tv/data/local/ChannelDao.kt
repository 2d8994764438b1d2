/*
 * Holds all queries for the three tables. Channel and favorite lists come back as Flows that emit
 * again when those tables change, while programmes are loaded on demand for a time window. The
 * replace methods run delete then insert in one transaction, so a failure keeps the earlier rows.
 */
package com.lanveren.tv.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {

    @Query("SELECT * FROM channels ORDER BY position")
    fun observe(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM favorites")
    fun observeFavorites(): Flow<List<FavoriteEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(items: List<ChannelEntity>)

    /**
     * IGNORE skips a favorite whose channel id is already stored, so duplicate ids are not an
     * error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFavorites(items: List<FavoriteEntity>)

    @Query("DELETE FROM channels")
    suspend fun clearChannels()

    @Query("DELETE FROM favorites")
    suspend fun clearFavorites()

    @Transaction
    suspend fun replaceAll(channels: List<ChannelEntity>, favorites: List<FavoriteEntity>) {
        clearChannels()
        insertChannels(channels)
        clearFavorites()
        insertFavorites(favorites)
    }

    @Transaction
    suspend fun replaceFavorites(favorites: List<FavoriteEntity>) {
        clearFavorites()
        insertFavorites(favorites)
    }

    /**
     * Returns programmes that overlap [from, to): with from=100 and to=200, 50–120 matches, but
     * 200–260 does not, since its start is not below 200.
     */
    @Query("SELECT * FROM programmes WHERE channel_id=:channelId AND stop > :from AND start < :to ORDER BY start")
    suspend fun programmes(channelId: Int, from: Long, to: Long): List<ProgrammeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProgrammes(items: List<ProgrammeEntity>)

    /**
     * Removes only programmes that have ended by before; one that is still running at that time is
     * kept.
     */
    @Query("DELETE FROM programmes WHERE channel_id=:channelId AND stop <= :before")
    suspend fun dropProgrammes(channelId: Int, before: Long)

    @Query("DELETE FROM programmes")
    suspend fun wipeProgrammes()

    @Query("DELETE FROM channels")
    suspend fun wipeChannels()

    @Transaction
    suspend fun replaceProgrammes(channelId: Int, before: Long, items: List<ProgrammeEntity>) {
        dropProgrammes(channelId, before)
        insertProgrammes(items)
    }
}
