/*
 * A titled programme spanning start to stop, reporting whether a moment falls inside it and how
 * far along it is.
 */
package com.lanveren.tv.domain.model

data class Programme(
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String = "",
) {
    fun isNow(now: Long) = start <= now && now < stop

    /** Progress as a 0..1 fraction. */
    fun progress(now: Long): Float {
        // A zero or inverted span would divide by zero, so it reports no progress.
        if (stop <= start) return 0f
        val p = (now - start).toFloat() / (stop - start).toFloat()
        return p.coerceIn(0f, 1f)
    }
}
