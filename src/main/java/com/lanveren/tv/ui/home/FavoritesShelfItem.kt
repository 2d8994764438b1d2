/*
 * Renders the Favorites shelf of channel tiles. Tapping its see-all action sends onCategory the
 * Favorites filter, and tapping a tile passes that channel to onOpen.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter

/** The Favorites shelf. */
internal class FavoritesShelfItem(
    private val side: Dp,
    private val onCategory: (Filter) -> Unit,
    private val favorites: List<Channel>,
    private val state: TvState,
    private val isTv: Boolean,
    private val onOpen: (Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title puts a star character in front of the localized favorites label.
        Shelf(
            title = "\u2605 " + stringResource(R.string.cat_fav),
            pad = side,
            action = stringResource(R.string.see_all),
            onAction = { onCategory(Filter.Favorites) },
        ) {
            // Keys each tile by channel id, so ids must be unique within the list; every tile
            // reads the same state.now from the shared TvState.
            items(favorites, key = { it.id }) { channel ->
                TileCard(channel, state.now, isTv) { onOpen(channel) }
            }
        }
    }
}
