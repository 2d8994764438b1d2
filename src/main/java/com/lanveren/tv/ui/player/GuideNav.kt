package com.lanveren.tv.ui.player

/** Puente por callback para entrar a la guía; `enter` es null mientras
 *  no haya nadie registrado. */
class GuideNav {
    /**
     * Holds one handler at a time; a later assignment replaces it. Invoke it from a coroutine.
     */
    var enter: (suspend () -> Unit)? = null

    /** Moves focus into the guide through the registered handler, if any. */
    suspend fun focusTop() { enter?.invoke() }
}
