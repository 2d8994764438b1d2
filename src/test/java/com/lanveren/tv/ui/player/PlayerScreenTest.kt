/*
 * Drives the full-screen player under Robolectric and Compose. Each test signs in, builds a
 * TvViewModel from a ViewModelStore the test owns, and hosts PlayerScreen or ChannelsScreen in a
 * bare activity, chosen by the view model's state. until() moves the Robolectric main looper and
 * the Compose test clock forward together, so work posted by the view model or ExoPlayer runs and
 * the UI recomposes. start() must run before anything reads vm or s, since vm is lateinit.
 */
package com.lanveren.tv.ui.player

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.R
import com.lanveren.tv.cast.CastManager
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.call
import com.lanveren.tv.finish
import com.lanveren.tv.markPaid
import com.lanveren.tv.signIn
import com.lanveren.tv.startStub
import com.lanveren.tv.ui.home.ChannelsScreen
import com.lanveren.tv.ui.home.StreamStatus
import com.lanveren.tv.ui.home.TvViewModel
import com.lanveren.tv.ui.theme.BunoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The full-screen player as the channel grid opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h600dp")
class PlayerScreenTest {
    /**
     * An empty rule is used because start() builds the activity through Robolectric and calls
     * setContent itself; the rule only finds nodes and drives the clock.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = startStub()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    private lateinit var vm: TvViewModel
    /**
     * A getter, not a stored value, so each until() condition reads the latest state.
     */
    private val s get() = vm.state.value
    /**
     * Set only by PlayerScreen's third callback; the inactive test checks that the pay-site button
     * fires it.
     */
    private var expired = false

    /**
     * Clearing the store releases the view model before the stub finishes, so the model is gone
     * before its server is.
     */
    @After fun stop() { store.clear(); stub.finish() }

    /** Runs the main looper (view model, ExoPlayer) and the compose clock in small steps until [done]. */
    private fun until(pace: Long = 1, done: () -> Boolean) {
        // 20,000 steps of 10 ms give 200 s of simulated time. With the default pace of 1 ms of
        // real sleep per step, that is about 20 s of waiting; with pace = 10 it is about 200 s.
        repeat(20_000) {
            // The condition is checked before any time passes, so one that already holds costs no
            // step.
            if (done()) return
            // The real sleep lets the stub server's own threads answer requests while the two
            // simulated clocks move in step, so delays on either clock fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); compose.mainClock.advanceTimeBy(10); Thread.sleep(pace)
        }
        // The message gives the status and channel number the screen stopped at.
        fail("timed out: ${s.status} ${s.current?.num}")
    }

    /**
     * fetchSemanticsNodes gives an empty list rather than failing when nothing matches, so this
     * works as a polling condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Icon buttons are found by content description, which must match the localized string
     * resource.
     */
    private fun click(id: Int) = compose.onNodeWithContentDescription(text(id)).performClick()

    /** Signs aram in and shows the channel grid, or the player while it is open. */
    private fun start(paid: Boolean) {
        // The account is marked paid before sign-in, so the first stream request already sees it
        // active.
        if (paid) stub.markPaid("aram")
        // runBlocking runs these calls to completion before the view model exists, so the view
        // model starts with a signed-in session.
        runBlocking { ServiceLocator.auth.loginWithPassword("aram", "aram-2024"); ServiceLocator.session.setLastChannel(0) }
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[TvViewModel::class.java]
        // Composing waits for the channel list, so the grid has channels to click.
        until { s.list.isNotEmpty() && !s.loading }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            BunoTheme {
                val st by vm.state.collectAsState()
                // The same content switches between the player and the grid on playerOpen and
                // mini, so closePlayer returns to the grid without a new activity.
                if (st.playerOpen && !st.mini) PlayerScreen(vm, { vm.closePlayer() }, { expired = true }) else ChannelsScreen(vm)
            }
        }
    }

    @Test fun opensFromTheGridZapsFromTheOverlayAndPlaysAnArchiveProgrammeFromTheGuide() {
        start(paid = true)
        compose.onNodeWithText("News 24").performClick()
        // ready, or ended: Robolectric plays the short tone as soon as it is loaded
        until { s.status == StreamStatus.PLAYING && vm.player.player.playbackState >= Player.STATE_READY }
        // The overlay title is the channel number, two spaces, then the name.
        compose.onNodeWithText("5  News 24").assertExists()
        compose.onNodeWithText(text(R.string.live)).assertExists()

        // Each zap reopens the channel list overlay and picks a channel from it; World News should
        // land on number 6.
        click(R.string.channel_list)
        compose.onNodeWithText("World News").performClick()
        until { s.current?.num == 6 && s.status == StreamStatus.PLAYING }
        compose.onNodeWithText("6  World News").assertExists()

        click(R.string.channel_list)
        compose.onNodeWithText("Sport 1").performClick()
        until { s.current?.num == 10 && s.status == StreamStatus.PLAYING }
        click(R.string.channel_list)
        until { shown(text(R.string.archive)) }
        // Of all the archive entries shown in the guide, the last one is picked.
        compose.onAllNodesWithText(text(R.string.archive)).onLast().performClick()
        until { s.archive != null && s.status == StreamStatus.PLAYING }
        compose.onNodeWithText(text(R.string.from_archive)).assertExists()
        compose.onNodeWithText(s.archive!!.title).assertExists()
        // Going back to live clears archive but keeps the channel, which the check on number 10
        // confirms.
        compose.onNodeWithText(text(R.string.to_live)).performClick()
        until { s.archive == null && s.status == StreamStatus.PLAYING }
        assertEquals(10, s.current?.num)
    }

    /** Native graphics: real text widths, so the top bar lays out as on a device. */
    @Test @Config(qualifiers = "w411dp-h891dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onAPhoneTheAudioSheetSwitchesTracksAndTheTitleLeavesRoomForItsBadge() {
        start(paid = true)
        // Cinema Hit (20) is served with two audio tracks
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Cinema Hit"))
        compose.onNodeWithText("Cinema Hit").performClick()
        until { s.status == StreamStatus.PLAYING && vm.player.state.value.audioTracks.size == 2 }
        click(R.string.audio_track)
        // StubMedia names each audio track in its own language, so the sheet shows these native
        // names.
        compose.onNodeWithText("հայերեն").assertExists()
        compose.onNodeWithText("русский").performClick()
        // The selection must move from the first track to the second.
        until { vm.player.state.value.audioTracks.map { it.selected } == listOf(false, true) }

        click(R.string.prev_channel)
        until { s.current?.num == 11 && s.status == StreamStatus.PLAYING }
        // assertIsDisplayed, not assertExists: the live badge must be on screen, not pushed out by
        // the title.
        compose.onNodeWithText(text(R.string.live)).assertIsDisplayed()
    }

    @Test fun inactiveChecksAgainUntilPaidAndLeadsToThePlan() {
        start(paid = false)
        compose.onNodeWithText("News 24").performClick()
        until { s.status == StreamStatus.INACTIVE && shown(text(R.string.inactive_title)) }
        // While the account is still unpaid, checking payment must show the still-inactive message
        // rather than start playback.
        compose.onNodeWithText(text(R.string.check_payment)).performClick()
        until { shown(text(R.string.still_inactive)) }
        compose.onNodeWithText(text(R.string.pay_site)).performClick()
        assertTrue(expired)
        // Paying in the stub between two checks makes the second check lead to playback.
        stub.markPaid("aram")
        compose.onNodeWithText(text(R.string.check_payment)).performClick()
        until { s.status == StreamStatus.PLAYING }
    }

    @Test fun streamLimitPanelKicksTheOtherStream() {
        start(paid = true)
        // Two more devices of the same account (tv-1, tv-2) each take a stream. The stub then
        // answers the app's stream request with 409 stream_limit, because the other live streams
        // reach the tariff's limit.
        for (d in 1..2) stub.call("GET", "api/client/stream/$d", token = stub.signIn("aram", "aram-2024", "tv-$d"))
        compose.onNodeWithText("News 24").performClick()
        until { s.status == StreamStatus.LIMIT }
        compose.onNodeWithText(text(R.string.streams_title)).assertExists()
        compose.onAllNodesWithText(text(R.string.limit_stop)).onFirst().performClick()
        until { s.status == StreamStatus.PLAYING }
        // Stopping one stream marks exactly one lease kicked in the stub state.
        assertEquals(1, stub.state.leases.values.count { it.kicked })
    }

    @Test fun adBreakComesAfterTheWatchTimeAndSkips() {
        val ads = app.getSharedPreferences("lanveren_ads", Context.MODE_PRIVATE)
        // The counter starts one below the seeded ad interval, so very little more watch time
        // brings the break.
        ads.edit().putInt("watched", stub.state.seed.ads.interval - 1).commit()
        start(paid = true)
        compose.onNodeWithText("News 24").performClick()
        // The stand-in's live tone is short and Robolectric plays audio at once: looped, it plays on.
        until {
            val p = vm.player.player
            // Setting repeat and seeking back inside the condition keeps the tone playing on every
            // step until the ad starts.
            p.repeatMode = Player.REPEAT_MODE_ONE
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
            s.ad
        }
        // Matching by substring finds the skip button even while its label carries more than the
        // bare skip text; it must start disabled.
        compose.onNode(hasText(text(R.string.ad_skip), substring = true)).assertIsNotEnabled()
        // The ad is served at its playback rate, so the clock keeps to real time until skip unlocks.
        until(pace = 10) { shown(text(R.string.ad_skip) + " ›") }
        compose.onNodeWithText(text(R.string.ad_skip) + " ›").performClick()
        until { !s.ad && s.status == StreamStatus.PLAYING }
        // Finishing the break resets the stored watch counter to 0.
        assertEquals(0, ads.getInt("watched", -1))
    }

    @Test fun castPickerListsTheStandInDeviceAndCastingShowsItsState() {
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        start(paid = true)
        compose.onNodeWithText("News 24").performClick()
        until { s.status == StreamStatus.PLAYING }
        click(R.string.cast_tv)
        // "Living Room TV" is the device the picker must list.
        until { shown("Living Room TV") }
        compose.onNodeWithText("Living Room TV").performClick()
        // Both must hold: the view model reports casting and CastManager reports a connection.
        until { s.status == StreamStatus.CASTING && CastManager.ui.value.connected }
        compose.onNodeWithText(text(R.string.casting_title)).assertExists()
        compose.onNodeWithText("Living Room TV").assertExists()
        compose.onNodeWithText(text(R.string.pause)).performClick()
        // Pause and stop are confirmed through CastManager's state, not the view model.
        until { CastManager.ui.value.paused }
        compose.onNodeWithText(text(R.string.cast_stop)).performClick()
        until { !CastManager.ui.value.connected }
    }
}
