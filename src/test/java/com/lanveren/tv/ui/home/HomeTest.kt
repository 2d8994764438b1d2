/*
 * Exercises TvViewModel with HomeScreen, ChannelsScreen and its player against the server from
 * startStub. It covers shelves, chips, genres and search narrowing the grid, favourites saved on
 * the server, the ad card's surface, stream statuses (inactive, playing, kicked, limited), zapping
 * by step and by typed digits, and recovery after going offline. A shared ViewModelStore holds
 * each model under a key, so a new key starts a model as a fresh app start would, and clearing the
 * store releases them all. Because the view model's scope and ExoPlayer both run on the main
 * looper, until advances that looper in small steps instead of sleeping.
 */
package com.lanveren.tv.ui.home

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.R
import com.lanveren.tv.call
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Ads
import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.markPaid
import com.lanveren.tv.signIn
import com.lanveren.tv.finish
import com.lanveren.tv.startStub
import com.lanveren.tv.ui.theme.BunoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Home, Channels and playback through TvViewModel as the app joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server starts during construction, so its base URL is available to field initialisers
     * and to every test.
     */
    private val stub = startStub()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    private lateinit var vm: TvViewModel
    private val s get() = vm.state.value
    /** The account's counted (not prefetched) leases. */
    private val leases get() = stub.state.leases.values.filter { !it.prefetch }.map { it.id }

    @After fun stop() { store.clear(); stub.finish() }

    /** Runs the main looper (the view model's scope and ExoPlayer's clock) in small steps until [done]. */
    private fun until(step: Long = 10, done: () -> Boolean) {
        // At most 30,000 steps of 10 ms each, which is five minutes of looper time. Each step also
        // sleeps 1 ms of real time so other threads can progress.
        repeat(30_000) { if (done()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)); Thread.sleep(1) }
        // The failure message carries status, current channel number and the offline flag, to show
        // where the wait stalled.
        fail("timed out: ${s.status} ${s.current?.num} offline=${s.offline}")
    }

    /** Signs aram in (paid when asked), then starts a view model on the loaded catalogue. */
    private fun start(paid: Boolean = false) {
        if (paid) stub.markPaid("aram")
        // the session store outlives a test in this process: no channel is remembered at first start
        runBlocking { ServiceLocator.auth.loginWithPassword("aram", "aram-2024"); ServiceLocator.session.setLastChannel(0) }
        vm = model("tv")
    }

    /**
     * Each key yields its own TvViewModel in the shared store, built by the Android factory. It
     * also becomes vm, and the helper waits until the list is filled and loading has ended.
     */
    private fun model(key: String) = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[key, TvViewModel::class.java]
        .also { vm = it; until { s.list.isNotEmpty() && !s.loading } }

    /**
     * single fails unless exactly one catalogue channel carries that number.
     */
    private fun num(n: Int) = s.catalog.channels.single { it.num == n }
    private fun at(n: Int) = until { s.current?.num == n }
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Config(qualifiers = "w480dp-h2400dp")
    @Test fun homeShelvesLeadToTheGridNarrowedByChipsGenresAndSearchWithFavouriteToggle() {
        // Channel 3 is made a favourite and 5 a recent one before start, so the Favourites and
        // Recent shelves have content.
        stub.state.account("aram").run { favorites += 3; recent += 5 }
        start()
        // Flipping grid swaps HomeScreen for ChannelsScreen on the same view model, which is what
        // the see-all callback does.
        var grid by mutableStateOf(false)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            BunoTheme { if (grid) ChannelsScreen(vm) else HomeScreen(vm, { grid = true }, {}) }
        }
        for (t in listOf(R.string.recent, R.string.popular, R.string.collections, R.string.ad_card_title)) compose.onNodeWithText(text(t)).assertExists()
        compose.onNodeWithText("★ " + text(R.string.cat_fav)).assertExists()
        compose.onAllNodesWithText("Sport 1").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        // the favourites shelf's "see all" opens the grid on favourites
        compose.onAllNodesWithText(text(R.string.see_all))[1].performClick()
        // Only the single favourite is counted, and the filter in state becomes Favorites.
        compose.onNodeWithText(text(R.string.channels_count, 1)).assertExists()
        assertEquals(Filter.Favorites, s.filter)

        compose.onNodeWithText(text(R.string.cat_all)).performClick()
        // All shows 12 channels; the sport genre narrows this to 2, and the text "foot" narrows it
        // to 1.
        compose.onNodeWithText(text(R.string.channels_count, 12)).assertExists()
        compose.onNodeWithText(text(R.string.genres)).performClick()
        compose.onNode(hasText(text(R.string.cat_sport)) and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(text(R.string.channels_count, 2)).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("foot")
        compose.onNodeWithText(text(R.string.channels_count, 1)).assertExists()

        // Favouriting the one visible channel adds id 6, which the server stores next to 3;
        // pressing again removes it.
        compose.onNodeWithContentDescription(text(R.string.add_fav)).performClick()
        until { 6 in s.catalog.favorites }
        assertEquals(setOf(3, 6), stub.state.account("aram").favorites)
        compose.onNodeWithContentDescription(text(R.string.remove_fav)).performClick()
        until { 6 !in s.catalog.favorites }
        assertEquals(setOf(3), stub.state.account("aram").favorites)
    }

    @Test fun theAdCardGivesANewAdItsOwnSurface() {
        // Changing only the url inside this state recomposes the card with a different ad.
        var ads by mutableStateOf(Ads(60, 5, true, "${stub.base}media/ad.wav"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BunoTheme { AdCard(ads, false, 0.dp) {} } }
        compose.waitForIdle()
        ads = ads.copy(url = "${stub.base}media/1.wav")
        compose.waitForIdle()
        // the ad's player listens to the view's surface; a released player no longer does
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // single also requires that just one TextureView remains after the ad changed.
        assertNotNull(views(activity.window.decorView).filterIsInstance<TextureView>().single().surfaceTextureListener)
    }

    @Test fun unpaidIsInactiveWhilePaidPlaysWithHeartbeatStopAndAutoplayAtTheNextStart() {
        start()
        // The unpaid account opens channel 10 and gets INACTIVE; after paying, retry plays it.
        vm.open(num(10))
        until { s.status == StreamStatus.INACTIVE }
        stub.markPaid("aram")
        vm.retry()
        // ready, or ended: Robolectric plays the short tone as soon as it is loaded
        until { s.status == StreamStatus.PLAYING && vm.player.player.playbackState >= Player.STATE_READY }
        // another device of the account kicks this stream: the next heartbeat finds it
        stub.call("POST", "api/client/playback/${leases.single()}/kick", "{}", token = stub.signIn("aram", "aram-2024"))
        // The wait uses one-second steps because the kick is only noticed by a later heartbeat.
        until(1000) { s.status == StreamStatus.KICKED }
        vm.retry()
        // Retry takes a new lease, and closing the player ends it on the server.
        until { s.status == StreamStatus.PLAYING && leases.isNotEmpty() }
        vm.closePlayer()
        until { leases.isEmpty() }

        // A model under another key acts as the next app start: it reopens channel 10 and plays it
        // without being asked.
        model("next")
        until { s.playerOpen && s.status == StreamStatus.PLAYING }
        assertEquals(10, s.current!!.num)
    }

    @Test fun zapsNextPrevWithinTheListAndByDigits() {
        start()
        vm.open(num(1)); at(1)
        vm.step(1); at(2)
        vm.step(-1); at(1)
        // Stepping back from the first channel wraps to number 50, the last in the unfiltered
        // list.
        vm.step(-1); at(50)
        vm.setFilter(Filter.Of(Category.NEWS))
        vm.open(num(5)); at(5)
        vm.step(1); at(6)
        // Under the news filter, number 6 is followed by 5 again, so steps wrap within the
        // filtered list.
        vm.step(1); at(5)
        // The digits collect as "30"; channel 30 then opens even though it is outside the news
        // filter, and the digit buffer empties.
        vm.digit(3); vm.digit(0)
        until { s.digits == "30" }
        at(30)
        until { s.digits.isEmpty() }
    }

    @Test fun streamLimitListsTheOtherStreamsAndThisDeviceKicksOneAndRetries() {
        start(paid = true)
        // Two other devices of the account start channels 1 and 2, filling the limit of two
        // streams.
        for (d in 1..2) stub.call("GET", "api/client/stream/$d", token = stub.signIn("aram", "aram-2024", "tv-$d"))
        vm.open(num(5))
        until { s.status == StreamStatus.LIMIT }
        val limit = s.limit!!
        assertEquals(2, limit.limit)
        assertEquals(setOf(1, 2), limit.active.map { it.channelId }.toSet())
        assertTrue(limit.canUpgrade)
        // Kicking one listed lease frees a slot. The stream then plays, and the server marks that
        // lease as kicked.
        vm.kick(limit.active[0].lease)
        until { s.status == StreamStatus.PLAYING }
        assertTrue(stub.state.leases.getValue(limit.active[0].lease).kicked)
    }

    @Test fun networkLossMarksOfflineAndItsReturnRestartsPlayback() {
        start(paid = true)
        // The network is reported online first, so the later change counts as a loss.
        net(true)
        vm.open(num(1))
        until { s.status == StreamStatus.PLAYING && leases.isNotEmpty() }
        val first = leases
        net(false)
        until { s.offline }
        net(true)
        // A different lease set after the network returns shows that playback restarted instead of
        // continuing on the old lease.
        until { !s.offline && s.status == StreamStatus.PLAYING && leases.isNotEmpty() && leases != first }
    }

    /** Drives NetworkMonitor's callback with the default network losing or regaining internet. */
    private fun net(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Capabilities without INTERNET signal a lost connection, while INTERNET plus Wi-Fi
        // signals a restored one.
        if (online) shadowOf(caps).run { addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // Each registered callback is called directly with the new capabilities.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    }
}
