package com.lanveren.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.ui.home.TvState
import com.lanveren.tv.ui.home.filterLabel
import com.lanveren.tv.ui.settings.Chip

/**
 * One chip per Filter; the active filter's chip carries [chipFocus] so focus can be
 * placed on it.
 */
internal class ChannelOverlayFilterChip(
    private val items: List<Filter>,
    private val state: TvState,
    private val chipFocus: FocusRequester,
    private val isTv: Boolean,
    private val onFilter: (Filter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        val label = filterLabel(f)
        // Decided by equality, so chipFocus goes to every chip equal to state.filter.
        val active = f == state.filter
        // The focus listener is rebuilt only when isTv, the filter, state or onFilter changes.
        val focusListener = remember(isTv, f, state, onFilter) { ChannelOverlayFilterFocus(isTv, f, state, onFilter) }
        // If no chip is active, chipFocus stays unattached and requesting focus through it fails.
        Chip(label, active, modifier = (if (active) Modifier.focusRequester(chipFocus) else Modifier).onFocusChanged(focusListener), onClick = remember(onFilter, f) { ChannelOverlayFilterClick(onFilter, f) })
    }

}

/** On TV, moving focus onto a chip selects its filter. */
private class ChannelOverlayFilterFocus(
    private val isTv: Boolean,
    private val filter: Filter,
    private val state: TvState,
    private val onFilter: (Filter) -> Unit,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (isTv && focusState.isFocused && filter != state.filter) onFilter(filter)
    }
}

/** Binds one filter to onFilter so it can serve as a no-argument click. */
private class ChannelOverlayFilterClick(
    private val onFilter: (Filter) -> Unit,
    private val filter: Filter,
) : () -> Unit {
    override fun invoke() = onFilter(filter)
}
