/*
 * Adapts a per-item key lambda into a lookup by index over items.
 */
package com.lanveren.tv.ui.home

internal class GridItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
