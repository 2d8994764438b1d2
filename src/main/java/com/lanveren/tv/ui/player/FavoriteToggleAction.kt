/*
 * Click callback that hands the stored channel to onFav on each invocation.
 */
package com.lanveren.tv.ui.player

import com.lanveren.tv.domain.model.Channel

internal class FavoriteToggleAction(
    private val onFav: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onFav(channel)
    }
}
