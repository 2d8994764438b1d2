/*
 * Immutable preference values; every field has a default, so AppSettings() is valid.
 */
package com.lanveren.tv.data.local

data class AppSettings(
    val autoplayLast: Boolean = true,
    val quality: Int = 0,
    val lastChannel: Int = 0,
    val landscape: Boolean = false,
    val swipeZap: Boolean = true,
)
