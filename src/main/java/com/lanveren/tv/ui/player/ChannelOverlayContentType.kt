/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.lanveren.tv.ui.player

internal class ChannelOverlayContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
