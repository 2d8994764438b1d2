/*
 * Adapts a per-item contentType lambda into a lookup by index over items.
 */
package com.lanveren.tv.ui.home

internal class GridItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
