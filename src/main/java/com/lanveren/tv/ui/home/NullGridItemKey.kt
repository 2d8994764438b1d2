package com.lanveren.tv.ui.home

/**
 * Ignores the item and yields null for every grid item.
 */
internal object NullGridItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
