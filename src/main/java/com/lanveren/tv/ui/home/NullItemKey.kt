package com.lanveren.tv.ui.home

/**
 * Ignores the item and yields null for every item, whatever it is.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
