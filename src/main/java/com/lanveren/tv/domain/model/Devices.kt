/*
 * Pairs a device limit with its items; nothing here checks items against limit.
 */
package com.lanveren.tv.domain.model

data class Devices(val limit: Int, val items: List<AppDevice>)
