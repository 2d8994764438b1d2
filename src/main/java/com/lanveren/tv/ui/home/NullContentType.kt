/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.lanveren.tv.ui.home

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
