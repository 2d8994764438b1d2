/*
 * Exercises CatalogLogic's pure functions on four channels whose numbers (1, 10, 12, 7) differ
 * from their ids. The functions covered are filtering by chip, favourites and search text, the
 * order of the chips, wrapping neighbour navigation and lookup by typed number. Each assertion
 * compares ids, so ordering is checked along with membership.
 */
package com.lanveren.tv.domain

import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.usecase.CatalogLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CatalogLogicTest {
    /**
     * Only id, number, name and category vary, and the remaining constructor arguments stay fixed
     * so they cannot affect the results.
     */
    private fun ch(id: Int, num: Int, name: String, cat: Category) = Channel(id, num, name, cat, "", true, false)
    private val list = listOf(
        ch(1, 1, "News 24", Category.NEWS), ch(2, 10, "Kino", Category.MOVIES),
        ch(3, 12, "Sport 1", Category.SPORT), ch(4, 7, "Kids", Category.KIDS),
    )
    private fun ids(l: List<Channel>) = l.map { it.id }

    @Test fun filterByChipFavouritesAndText() {
        assertEquals(listOf(2), ids(CatalogLogic.filter(list, emptySet(), Filter.Of(Category.MOVIES), "")))
        assertEquals(listOf(1, 4), ids(CatalogLogic.filter(list, setOf(1, 4), Filter.Favorites, " ")))
        // The text "1" matches News 24 by its number 1, Kino by number 10 and Sport 1 by name and
        // number 12, while Kids (number 7) does not match.
        assertEquals(listOf(1, 2, 3), ids(CatalogLogic.filter(list, emptySet(), Filter.All, "1")))
        assertEquals(listOf(3), ids(CatalogLogic.filter(list, emptySet(), Filter.All, "sport")))
        // "1a" is in no name and no number, so the result is empty.
        assertEquals(emptyList<Int>(), ids(CatalogLogic.filter(list, emptySet(), Filter.All, "1a")))
    }

    /**
     * The chips are built from channels listed as news, movies, sport, kids, yet they come out as
     * movies, sport, news, kids, after All and Favorites.
     */
    @Test fun chipsFollowCategoryOrder() {
        assertEquals(
            listOf(Filter.All, Filter.Favorites, Filter.Of(Category.MOVIES), Filter.Of(Category.SPORT),
                Filter.Of(Category.NEWS), Filter.Of(Category.KIDS)),
            CatalogLogic.filters(list),
        )
    }

    @Test fun neighbourWrapsAndNumberLookup() {
        assertEquals(4, CatalogLogic.neighbour(list, 1, -1)!!.id)
        assertEquals(1, CatalogLogic.neighbour(list, 4, 1)!!.id)
        assertEquals(2, CatalogLogic.neighbour(list, 99, 1)!!.id)
        assertNull(CatalogLogic.neighbour(emptyList(), 1, 1))
        // The digits are read as a number, so "007" finds channel 7 and "x" finds nothing.
        assertEquals(4, CatalogLogic.byNumber(list, "007")!!.id)
        assertEquals(1, CatalogLogic.byNumber(list, "1")!!.id)
        // With number 1 removed, "1" still selects the channel numbered 10.
        assertEquals(2, CatalogLogic.byNumber(list.drop(1), "1")!!.id)
        assertNull(CatalogLogic.byNumber(list, "x"))
    }
}
