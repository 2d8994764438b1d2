/*
 * Renders the top of the channels grid as one grid item: a heading, an optional demo badge, a
 * search field with an offline notice, a genres button beside filter chips, a channel count, and a
 * loading or empty status. Everything shown is read from the TvState in state, and user actions go
 * back to the view model (query edits to setQuery, chip taps to setFilter), so new state from
 * the view model drives the next frame. The genres button only sets the genresState flag that the
 * caller passed in.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanveren.tv.R
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.theme.Buno

// Header item of the channels grid: title, search field, filters and list status.
@Composable
internal fun LazyGridItemScope.ChannelsScreenHeaderItem(
    vm: TvViewModel,
    state: State<TvState>,
    genresState: MutableState<Boolean>
) {
  Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Text(stringResource(R.string.nav_channels), color = Buno.snow,
        style = MaterialTheme.typography.headlineMedium)
    // Demo mode is read from the session in ServiceLocator, not from TvState, so a change to it is
    // only picked up when this item recomposes for some other reason.
    if (ServiceLocator.session.demo) Badge(stringResource(R.string.demo_banner),
        Buno.gold.copy(alpha = 0.15f), Buno.gold)
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      // The field is controlled: it shows state.value.query, so typed text appears only after
      // setQuery leads to a new query in TvState.
      OutlinedTextField(modifier = Modifier.weight(1f),
          value = state.value.query, onValueChange = SetQueryCallback(vm),
          placeholder = { Text(stringResource(R.string.search)) },
          leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
          singleLine = true, shape = RoundedCornerShape(18.dp),
          colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Buno.snow,
          unfocusedTextColor = Buno.snow,
          focusedContainerColor = Buno.panel, unfocusedContainerColor = Buno.panel,
          cursorColor = Buno.film,
          focusedBorderColor = Buno.film, unfocusedBorderColor = Buno.line))
      // The offline notice sits in the search row and takes only the width the weighted field
      // leaves.
      if (state.value.offline) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Icon(imageVector = Icons.Rounded.CloudOff, contentDescription = null, tint = Buno.gold)
          Text(stringResource(R.string.offline_cache), color = Buno.gold,
              style = MaterialTheme.typography.bodyMedium)
        }
      }
    }
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // The click only sets the flag to true and never clears it; selected is always passed as
      // false.
      FocusCard(onClick = { genresState.value = true }, modifier =
          Modifier.heightIn(min = 44.dp), shape = RoundedCornerShape(50), selected = false,
          containerColor = Buno.film.copy(alpha = 0.22f),
          content = { Text(stringResource(R.string.genres), color = Buno.snow) })
      LazyRow(modifier = Modifier.weight(1f),
          horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys must be unique within the row, so two filters with the same toString() would share
        // a key; a chip is selected when it equals the current filter.
        val filters = state.value.filters
        items(filters.size, ItemKeyAt({ it.toString() }, filters), ItemContentTypeAt(NullContentType, filters)) {
          FilterChipItem(filters, vm, state)(this, it)
        }
      }
    }
    // The count uses list.size, the channels currently shown, not the size of the catalog.
    Text(stringResource(R.string.channels_count, state.value.list.size), color = Buno.haze,
        style = MaterialTheme.typography.labelSmall)
    // The spinner shows only while the catalog has no channels yet. If loading is true, the
    // catalog has 30 channels and list is empty, the empty message below is shown instead.
    if (state.value.loading && state.value.catalog.channels.isEmpty()) {
      Box(modifier = Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Buno.film)
      }
    } else if (state.value.list.isEmpty()) {
      // The favorites message needs both the Favorites filter and a blank query. With a search
      // typed under Favorites, the generic no-channels text is used.
      Text(stringResource(if (state.value.filter == Filter.Favorites && state.value.query.isBlank()) R.string.no_favorites else R.string.no_channels),
          color = Buno.mist)
    }
  }
}
