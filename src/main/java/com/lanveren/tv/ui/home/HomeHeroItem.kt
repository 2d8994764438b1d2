/*
 * Supplies a lazy-list item that draws the hero slides; selecting a slide opens its channel, or
 * the channel list when the slide has none.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.lanveren.tv.domain.model.Channel

class HomeHeroItem(
    private val slides: List<Slide>,
    private val isTv: Boolean,
    private val side: Dp,
    private val onOpen: (Channel) -> Unit,
    private val onChannels: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() = Hero(slides, isTv, side) { sl -> sl.channel?.let(onOpen) ?: onChannels() }
}
