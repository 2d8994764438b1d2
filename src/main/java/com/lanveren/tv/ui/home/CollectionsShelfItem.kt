/*
 * Renders a shelf of category cards under the localized Collections title, one card per category
 * and count, and reports a card tap to onCategory as a filter for that category.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Filter

/** The "Collections" shelf of category cards. */
internal class CollectionsShelfItem(
    private val side: Dp,
    private val categories: List<Pair<Category, Int>>,
    private val isTv: Boolean,
    private val onCategory: (Filter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Shelf(title = stringResource(R.string.collections), pad = side) {
            // Keys each card by category name, so names must be unique within the list; each pair
            // is split into the category and its count for the card.
            items(categories, key = { it.first.name }) { (cat, count) ->
                CategoryCard(cat, count, isTv) { onCategory(Filter.Of(cat)) }
            }
        }
    }
}
