/*
 * Channels with favorite and recent ids; the defaults give an empty, inactive, cached catalog.
 */
package com.lanveren.tv.domain.model

data class Catalog(
    val channels: List<Channel> = emptyList(),
    val favorites: Set<Int> = emptySet(),
    val recent: List<Int> = emptyList(),
    val active: Boolean = false,
    val fromCache: Boolean = true,
    val ads: Ads? = null,
)
