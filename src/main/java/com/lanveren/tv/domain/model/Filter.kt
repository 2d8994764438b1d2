/*
 * Sealed set of three filter kinds, so a when over Filter can be exhaustive.
 */
package com.lanveren.tv.domain.model

sealed interface Filter {
    data object All : Filter
    data object Favorites : Filter
    data class Of(val category: Category) : Filter
}
