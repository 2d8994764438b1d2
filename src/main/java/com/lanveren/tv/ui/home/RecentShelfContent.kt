/*
 * Emits the recent channels as a Shelf of compact TileCards that show s.now and pass their channel
 * to onOpen; unlike the popular shelf, no see-all text or callback is given.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Channel

internal class RecentShelfContent(
 private val side: Dp,
 private val recent: List<Channel>,
 private val s: TvState,
 private val isTv: Boolean,
 private val onOpen: (Channel) -> Unit,
 ) {
 @Composable
 operator fun invoke(scope: LazyItemScope) {
 Shelf(stringResource(R.string.recent), side) {
 // Ids must be unique, since duplicate keys make the lazy list throw.
 items(recent, key = { it.id }) { channel ->
 TileCard(
 channel = channel,
 now = s.now,
 isTv = isTv,
 compact = true,
 onClick = { onOpen(channel) },
 )
 }
 }
 }
}
