/*
 * Gives null for every index, but still reads items[index], so an index out of range throws.
 */
package com.lanveren.tv.ui.player

internal class ChannelOverlayIndexedContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = null.also { items[index] }
}
