/*
 * Draws the channel card at grid index i from items, reading the shared TvState on each
 * composition for the time, favourite and selected flags, and routes the card's two callbacks to
 * vm.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanveren.tv.domain.model.Channel

internal class ChannelGridItem(
    private val items: List<Channel>,
    private val vm: TvViewModel,
    private val state: State<TvState>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // i must be within items; a bad index throws.
        val c = items[i]
        // Read once into a local so the null check and the id comparison use the same value; a
        // null current leaves every card unselected.
        val current = state.value.current
        ChannelCard(
            c,
            state.value.now,
            state.value.catalog.favorites.contains(c.id),
            current != null && c.id == current.id,
            { vm.open(c) },
            { vm.toggleFavorite(c) },
        )
    }
}
