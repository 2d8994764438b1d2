/*
 * Room row for one guide entry of a channel, with Long start and stop times.
 */
package com.lanveren.tv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * With this composite key, inserting a programme with the same channel and start replaces the
 * stored one.
 */
@Entity(tableName = "programmes", primaryKeys = ["channel_id", "start"])
data class ProgrammeEntity(
    @ColumnInfo(name = "channel_id", index = true) val channelId: Int,
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String,
)
