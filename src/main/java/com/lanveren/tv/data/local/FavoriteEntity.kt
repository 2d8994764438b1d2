/*
 * Marks one channel as a favorite by id; the key allows each id once.
 */
package com.lanveren.tv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey @ColumnInfo(name = "channel_id") val channelId: Int,
)
