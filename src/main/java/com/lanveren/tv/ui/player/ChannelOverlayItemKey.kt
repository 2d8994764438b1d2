/*
 * Maps a list index to the key of the item there.
 */
package com.lanveren.tv.ui.player

internal class ChannelOverlayItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
