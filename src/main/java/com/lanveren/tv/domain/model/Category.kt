/*
 * Fixed set of channel categories, each tied to a string key.
 */
package com.lanveren.tv.domain.model

enum class Category(val key: String) {
    ARMENIAN("armenian"),
    ENTERTAINMENT("entertainment"),
    MOVIES("movies"),
    SPORT("sport"),
    NEWS("news"),
    KIDS("kids"),
    SCIENCE("science"),
    MUSIC("music"),
    OTHER("other");

    companion object {
        /**
         * Matching is exact and case-sensitive; unmatched keys fall back to OTHER, so of("drama")
         * returns OTHER.
         */
        fun of(key: String): Category = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
