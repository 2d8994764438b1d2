/*
 * Defines the Room database over the channels, favorites and programmes tables, all reached
 * through one ChannelDao.
 */
package com.lanveren.tv.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ChannelEntity::class, FavoriteEntity::class, ProgrammeEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channels(): ChannelDao

    companion object {
        /**
         * No migrations are registered, so any schema version change drops and recreates every
         * table, and stored channels, favorites and programmes are lost.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "lanveren.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
