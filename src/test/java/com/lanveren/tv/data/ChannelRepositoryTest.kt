/*
 * Checks the channel repository in demo mode: the demo catalogue, recents, favourites, falling
 * back to the stored guide, and wipe.
 */
package com.lanveren.tv.data

import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    @Test fun demoCatalogueOverRoom() = runBlocking {
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        ServiceLocator.auth.startDemo()
        val repo = ServiceLocator.channels
        repo.refresh("en")
        // catalog may first emit null or an empty list, so the test waits for one with channels.
        val cat = repo.catalog.first { it != null && it.channels.isNotEmpty() }!!
        assertEquals(6, cat.channels.size)
        assertEquals(setOf(1), cat.favorites)
        assertFalse(cat.fromCache)
        assertTrue(cat.channels.first().nowNext.isNotEmpty())

        // Recents keep the latest first without duplicates, and a prefetch is not recorded:
        // streams 3, 2, 3 and prefetched 5 give [3, 2].
        repo.stream(3); repo.stream(2); repo.stream(3); repo.stream(5, prefetch = true)
        assertEquals(listOf(3, 2), repo.catalog.first()!!.recent)

        repo.setFavorite(4, true)
        // The wait is for the flow to show two favourites, since the update may arrive after
        // setFavorite returns.
        assertEquals(setOf(1, 4), repo.catalog.first { it!!.favorites.size == 2 }!!.favorites)

        val now = 1_700_000_000L
        val fresh = repo.programmes(2, "en", now, now + 3600)
        assertEquals(2, fresh.size)
        // the real api can't be reached: the stored guide answers
        ServiceLocator.session.save("token")
        assertEquals(fresh, repo.programmes(2, "en", now, now + 3600))
        // Channel 6 has no stored guide, so with the api unreachable the call fails.
        assertTrue(runCatching { repo.programmes(6, "en", now, now + 3600) }.isFailure)

        repo.wipe()
        // After wipe the catalogue flow still emits a value, but with no channels.
        assertTrue(repo.catalog.first()!!.channels.isEmpty())
    }
}
