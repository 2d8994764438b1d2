/*
 * Turns a key function of index and item into a lookup by index alone.
 */
package com.lanveren.tv.ui.player

/** Index-aware key factory. */
internal class ChannelOverlayIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
