/*
 * Draws the filter chip at index i from items. It is selected only when it equals the state's
 * current filter, and a click passes that filter to vm.setFilter.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.ui.settings.Chip

internal class FilterChipItem(
    private val items: List<Filter>,
    private val vm: TvViewModel,
    private val state: State<TvState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        Chip(
            filterLabel(f),
            f == state.value.filter,
        ) { vm.setFilter(f) }
    }
}
