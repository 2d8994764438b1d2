package com.lanveren.tv.player

import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.core.Playback
import com.lanveren.tv.domain.model.Stream
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val pc = PlayerController(ApplicationProvider.getApplicationContext(), OkHttpClient())
    private fun cfg(vararg device: Pair<String, Any>) = Playback.resolve(emptyMap(), emptyMap(), mapOf(*device), false)
    private val uri get() = pc.player.currentMediaItem?.localConfiguration?.uri.toString()

    /** Advances the fake clock ExoPlayer's threads run on, giving its loader threads real time too. */
    private fun until(done: () -> Boolean) {
        repeat(20_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(1)
        }
        throw AssertionError("timed out: ${pc.state.value}")
    }

    @Test fun configureRebuildsOnlyWhenTheEngineChangesAndKeepsTracks() {
        val first = pc.player
        pc.setMaxHeight(480)
        pc.configure(cfg())
        assertSame(first, pc.player)
        pc.configure(cfg("app_buffer" to "stable"))
        assertNotSame(first, pc.player)
        assertEquals(480, pc.player.trackSelectionParameters.maxVideoHeight)
        val second = pc.player
        pc.configure(cfg("app_buffer" to "stable", "app_quality" to "720"))
        assertSame(second, pc.player)
    }

    @Test fun deadPrimaryFallsBackOnlyWhenAllowedAndRetriesEndInFailed() {
        // Safe mode's longer loader retries (about 30 s per attempt) keep the 12 s first-frame
        // watchdog from seeing an error and swapping the decoder in between.
        pc.configure(cfg("app_engine" to "safe"))
        var errors = 0
        pc.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        val dead = Stream("http://127.0.0.1:1/a.wav", fallback = "http://127.0.0.1:1/b.wav")
        pc.play(dead)
        until { pc.state.value.usingFallback }
        // the fourth failure, after three retries, switches
        assertEquals(4, errors)
        assertEquals(dead.fallback, uri)

        pc.configure(cfg("app_engine" to "safe", "auto_fallback" to false))
        errors = 0
        pc.play(dead)
        until { pc.state.value.failed }
        // safe mode's cap: 16 retries
        assertEquals(17, errors)
        assertFalse(pc.state.value.usingFallback)
        assertEquals(dead.url, uri)
    }
}
