package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Channel

/**
 * Emits the popular channels [Shelf], whose "see all" header link
 * calls [onChannels].
 */
internal class PopularShelfContent(
 private val side: Dp,
 private val onChannels: () -> Unit,
 private val popular: List<Channel>,
 private val s: TvState,
 private val isTv: Boolean,
 private val onOpen: (Channel) -> Unit,
 ) {
 @Composable
 operator fun invoke(scope: LazyItemScope) {
 // Unlike the recent shelf, these tiles keep TileCard's default compact setting.
 Shelf(stringResource(R.string.popular), side, stringResource(R.string.see_all), onChannels) {
 // Keyed by channel id, so each id may appear only once, because lazy lists reject duplicate keys.
 items(popular, key = { it.id }) { channel ->
 TileCard(
 channel = channel,
 now = s.now,
 isTv = isTv,
 onClick = { onOpen(channel) },
 )
 }
 }
 }
}
