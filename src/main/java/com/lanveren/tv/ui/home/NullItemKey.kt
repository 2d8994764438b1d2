package com.lanveren.tv.ui.home

/**
 * Ignores the item and yields null for every item, whatever it is.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
