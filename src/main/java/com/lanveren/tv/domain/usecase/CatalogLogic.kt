package com.lanveren.tv.domain.usecase

import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter

/**
 * Pure catalog transforms shared by the screens.
 */
object CatalogLogic {

    /** Channels matching [filter] and [query] (empty query ⇒ no text filter). */
    fun filter(channels: List<Channel>, favorites: Set<Int>, filter: Filter, query: String): List<Channel> {
        val q = query.trim()
        return channels.filter { c ->
            val filterOk = when (filter) {
                Filter.All -> true
                Filter.Favorites -> c.id in favorites
                is Filter.Of -> c.category == filter.category
            }
            if (!filterOk) return@filter false
            if (q.isEmpty()) return@filter true
            val num = c.num.toString()
            // Non-digit text prefix never matches a number. For query "1", channels 1, 10 and 12
            // match by number; "1a" matches only names.
            c.name.contains(q, ignoreCase = true) || num == q || (num.startsWith(q) && q.all(Char::isDigit))
        }
    }

    /** The filter chips in catalog order: All, Favorites, then present categories. */
    fun filters(channels: List<Channel>): List<Filter> {
        // Chips follow Category.entries order, not channel order.
        val present = channels.map { it.category }.toSet()
        return listOf(Filter.All, Filter.Favorites) +
            Category.entries.filter { it in present }.map { Filter.Of(it) }
    }

    /** Previous/next channel in catalog order, wrapped. */
    fun neighbour(list: List<Channel>, currentId: Int?, step: Int): Channel? {
        if (list.isEmpty()) return null
        val i = list.indexOfFirst { it.id == currentId }
        // An unknown or null currentId counts as index 0, so step 1 yields the second channel.
        val start = if (i >= 0) i else 0
        // Double modulo keeps negative steps in range: start 0, step -1, size 5 gives (-1 % 5 + 5)
        // % 5 = 4.
        val j = ((start + step) % list.size + list.size) % list.size
        return list[j]
    }

    /** First channel whose number equals [digits], else the first number starting
     *  with them. */
    fun byNumber(channels: List<Channel>, digits: String): Channel? {
        // Non-numeric or overflowing input gives null. Leading zeros only match exactly: "007"
        // finds channel 7, and never matches as a prefix.
        val n = digits.toIntOrNull() ?: return null
        return channels.firstOrNull { it.num == n }
            ?: channels.firstOrNull { it.num.toString().startsWith(digits) }
    }
}
