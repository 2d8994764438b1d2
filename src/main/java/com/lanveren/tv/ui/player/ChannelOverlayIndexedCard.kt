/*
 * Renders one channel row of a lazy list as a focusable card. For the item at index it works out
 * the programme current at state.now, whether the channel id is among the catalog favourites, and
 * whether it is the playing channel, which marks the card selected. Click calls onPick, long click
 * calls onFav, and focus changes go to a ChannelFocusListener with focusedState. Only the row
 * whose index equals anchor carries the first focus requester. The row body is drawn by
 * ChannelRowContent.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.home.TvState

/** Channel card in the overlay list; long click toggles the favourite. */
internal class ChannelOverlayIndexedCard(
    private val items: List<Channel>,
    private val state: TvState,
    /** Index of the row that carries [first]. */
    private val anchor: Int,
    private val first: FocusRequester,
    private val onPick: (Channel) -> Unit,
    private val onFav: (Channel) -> Unit,
    private val focusedState: MutableState<Channel?>,
    private val isTv: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        val cur = ch.current(state.now)
        val fav = state.catalog.favorites.contains(ch.id)
        // A null current channel leaves every card unselected.
        val isCurrent = state.current?.id == ch.id
        val shape = RoundedCornerShape(14.dp)
        // Callbacks are remembered per channel, so recompositions reuse them until the channel or
        // handler changes.
        FocusCard(
            onClick = remember(onPick, ch) { PickChannelAction(onPick, ch) },
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == anchor) Modifier.focusRequester(first) else Modifier)
                .onFocusChanged(remember(ch) { ChannelFocusListener(ch, focusedState) }),
            onLongClick = remember(onFav, ch) { FavoriteToggleAction(onFav, ch) },
            shape = shape,
            selected = isCurrent,
        ) { focused ->
            ChannelRowContent(ch, isTv, fav, onFav, cur, state)(this, focused)
        }
    }

}
