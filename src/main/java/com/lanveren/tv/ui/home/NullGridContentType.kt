package com.lanveren.tv.ui.home

/**
 * Ignores the item and yields null for every grid item.
 */
internal object NullGridContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
