/*
 * Looks up items[i] and returns the key that the key lambda gives it.
 */
package com.lanveren.tv.ui.home

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
