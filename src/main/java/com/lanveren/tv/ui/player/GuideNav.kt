package com.lanveren.tv.ui.player

/** Callback bridge for entering the guide; `enter` is null while
 *  nobody is registered. */
class GuideNav {
    /**
     * Holds one handler at a time; a later assignment replaces it. Invoke it from a coroutine.
     */
    var enter: (suspend () -> Unit)? = null

    /** Moves focus into the guide through the registered handler, if any. */
    suspend fun focusTop() { enter?.invoke() }
}
