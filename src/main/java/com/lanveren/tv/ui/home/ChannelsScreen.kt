/*
 * Renders the channel browser: a filter header, an optional genre dialog and an adaptive grid of
 * channel cards, all driven by the view model's state flow. ChannelsScreen collects that state
 * with lifecycle awareness and passes the same state holder and dialog flag down to the header and
 * grid item builders. Filter choices go back to the model through setFilter. ChannelCard draws one
 * channel from its programme data at a given instant, while filterLabel and categoryRes turn
 * filters and categories into localized labels. TV and touch devices differ in grid column width
 * and in how the favourite star behaves.
 */
package com.lanveren.tv.ui.home

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanveren.tv.R
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.ChannelLogo
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.ProgressLine
import com.lanveren.tv.ui.status.fmtTime
import com.lanveren.tv.ui.theme.Buno

/** UI label for a filter. */
@Composable
fun filterLabel(f: Filter) = when (f) {
    Filter.All -> stringResource(R.string.cat_all)
    // Favorites gets a literal star prefix ahead of its localized name, while the other filters
    // use only resource text.
    Filter.Favorites -> "★ " + stringResource(R.string.cat_fav)
    is Filter.Of -> stringResource(categoryRes(f.category))
}

/**
 * The when is exhaustive over Category, so adding an enum constant stops compilation here until it
 * is mapped to a string resource.
 */
@StringRes
fun categoryRes(c: Category): Int = when (c) {
    Category.ARMENIAN -> R.string.cat_armenian
    Category.MOVIES -> R.string.cat_movies
    Category.SPORT -> R.string.cat_sport
    Category.NEWS -> R.string.cat_news
    Category.KIDS -> R.string.cat_kids
    Category.SCIENCE -> R.string.cat_science
    Category.MUSIC -> R.string.cat_music
    Category.ENTERTAINMENT -> R.string.cat_entertainment
    Category.OTHER -> R.string.cat_other
}

@Composable
fun ChannelsScreen(model: TvViewModel) {
    // The holder itself is kept, not just the delegated value, so the header and grid items can
    // read the current state themselves rather than receive a snapshot.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val isTv = ServiceLocator.device.isTv
    // Whether the genre dialog is shown.
    val genresState = remember { mutableStateOf(false) }
    // The same MutableState is also passed to the header item, so the header and the dialog share
    // one flag.
    var showGenres by genresState
    if (showGenres) {
        // Filter counts come from the unfiltered catalogue — remember them so we don't
        // re-scan every channel on each recomposition.
        val counts = remember(state.catalog) {
            // Each entry of state.filters gets a count: All counts every channel, Favorites counts
            // the favourites, and a category filter counts matching channels. For example, 10
            // channels with 3 in SPORT give All=10 and Of(SPORT)=3.
            state.filters.associateWith { f ->
                when (f) {
                    Filter.All -> state.catalog.channels.size
                    Filter.Favorites -> state.catalog.favorites.size
                    is Filter.Of -> state.catalog.channels.count { it.category == f.category }
                }
            }
        }
        // Picking a filter applies it through the view model and then closes the dialog.
        // Dismissing only closes it and leaves the current filter unchanged.
        GenresDialog(state.filters, counts, state.filter, isTv,
            {
                model.setFilter(it)
                showGenres = false
            },
            { showGenres = false })
    }

    // Adaptive columns fit as many cells of at least the given width as the space allows. For
    // example, a 1000 dp grid leaves 952 dp after padding, which holds three 300 dp columns with
    // 14 dp gaps on TV (928 dp) but only two 320 dp columns elsewhere, since three would need 988
    // dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(if (isTv) 300.dp else 320.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp, 20.dp, 24.dp, 32.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Spanning maxLineSpan keeps the header on its own full row whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            ChannelsScreenHeaderItem(model, stateHolder, genresState)
        }
        // Keys are built from each channel's id, so grid item state stays with the same channel
        // when state.list changes. Ids must be unique within the list, because the lazy grid
        // rejects duplicate keys.
        items(state.list.size, key = GridItemKeyAt({ (it as Channel).id }, state.list),
            contentType = GridItemContentTypeAt(NullGridContentType, state.list)) {
            // ChannelGridItem returns an item-content lambda, which is called at once with this
            // item scope and the index.
            ChannelGridItem(state.list, model, stateHolder)(this, it)
        }
    }
}

/**
 * Draws one channel as of the instant now: logo, number and name, badges, and either the current
 * and next programme with a progress line or a no-guide message. Clicking calls onOpen,
 * long-pressing calls onFav, and selected is forwarded to FocusCard.
 */
@Composable
fun ChannelCard(
    channel: Channel,
    now: Long,
    fav: Boolean,
    selected: Boolean,
    onOpen: () -> Unit,
    onFav: () -> Unit
) {
    // Both lookups use the same now, so the current and upcoming programmes describe one
    // consistent instant.
    val cur = channel.current(now)
    val next = channel.upcoming(now)

    FocusCard(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        onLongClick = onFav,
        selected = selected,
    ) { _ ->
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(channel.name, channel.logo, Modifier.size(64.dp), bg = channel.logoBg)
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A num of zero or below hides the number, so only positive channel numbers
                    // appear before the name.
                    if (channel.num > 0) {
                        Text(
                            channel.num.toString(),
                            color = Buno.haze,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // A weight with fill = false lets the name take only the width it needs, up to
                    // what remains in the row, and cuts it with an ellipsis beyond that.
                    Text(
                        channel.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = Buno.snow,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The live badge appears on every card; the HD and demo badges appear only
                    // when those flags are set.
                    Badge(stringResource(R.string.live), Buno.live, dot = true)
                    if (channel.hd) Badge("HD", Color.White.copy(alpha = 0.12f), Buno.mist)
                    if (channel.demo) Badge(stringResource(R.string.demo), Buno.gold, Buno.night)
                }
                Spacer(Modifier.height(6.dp))
                // When there is no current programme, the upcoming one is not shown even if it
                // exists, and only the no-EPG text appears.
                if (cur != null) {
                    Text(
                        fmtTime(cur.start) + "  " + cur.title,
                        color = Buno.mist,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    ProgressLine(cur.progress(now))
                    if (next != null) {
                        Text(
                            fmtTime(next.start) + "  " + next.title,
                            modifier = Modifier.padding(top = 3.dp),
                            color = Buno.haze,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                } else {
                    Text(
                        stringResource(R.string.no_epg),
                        color = Buno.haze,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // On TV the star only marks favourites; touch devices get a toggle button.
            if (ServiceLocator.device.isTv) {
                if (fav) Icon(Icons.Rounded.Star, null, tint = Buno.gold)
            } else {
                // The button calls the same onFav callback as the card's long click.
                // ChannelCardFavIcon(fav) returns a composable that is invoked right away.
                IconButton(onClick = onFav) { ChannelCardFavIcon(fav)() }
            }
        }
    }
}
