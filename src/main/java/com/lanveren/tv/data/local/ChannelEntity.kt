/*
 * Room row for one channel; id is the primary key, and observe() sorts rows by position, not by
 * num.
 */
package com.lanveren.tv.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * nowNextJson holds raw JSON text; nullable columns default to null.
 */
@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: Int,
    val num: Int,
    val name: String,
    val category: String,
    val logo: String,
    val hd: Boolean,
    val demo: Boolean,
    @ColumnInfo(name = "now_next_json") val nowNextJson: String,
    val position: Int,
    @ColumnInfo(name = "logo_bg") val logoBg: String? = null,
    @ColumnInfo(name = "catchup_from") val catchupFrom: Long? = null,
    @ColumnInfo(name = "catchup_to") val catchupTo: Long? = null,
)
