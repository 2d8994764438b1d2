/*
 * Item content-type function that returns null for every item, whatever it is.
 */
package com.lanveren.tv.ui.player

internal object ChannelOverlayNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
