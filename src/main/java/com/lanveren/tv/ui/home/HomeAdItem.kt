/*
 * Supplies a lazy-list item that draws an AdCard from the stored ads, TV flag, side value and
 * profile callback.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.lanveren.tv.domain.model.Ads

class HomeAdItem(private val ads: Ads, private val isTv: Boolean, private val side: Dp, private val onProfile: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() = AdCard(ads, isTv, side, onProfile)
}
