package com.lanveren.tv.player

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.core.Playback
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Stream
import com.lanveren.tv.startStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The real ExoPlayer under Robolectric, playing the stand-in server's WAV tones. */
@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val stub = startStub()
    private val pc = PlayerController(ApplicationProvider.getApplicationContext(), ServiceLocator.mediaClient)
    private val tone = "${stub.base}media/1.wav"
    private val uri get() = pc.player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun cfg(vararg device: Pair<String, Any>) = Playback.resolve(emptyMap(), emptyMap(), mapOf(*device), false)

    @After fun stop() { pc.release(); stub.close() }

    /** Advances the fake clock ExoPlayer's threads run on, giving its loader threads real time too. */
    /**
     * Ready, or ended: Robolectric plays audio as soon as it is loaded, so the short tone can end
     * before the main looper reports it playing.
     */
    private fun played() = pc.player.playbackState >= Player.STATE_READY

    private fun until(stepMs: Long = 100, done: () -> Boolean) {
        repeat(200_000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(1)
        }
        throw AssertionError("timed out: ${pc.state.value}")
    }

    /** Selected flags of the listed audio tracks. */
    private fun selected() = pc.state.value.audioTracks.map { it.selected }

    @Test fun playsAndRebuildsOnlyWhenTheEngineChangesKeepingTheTracks() {
        // Cinema Hit: two tone tracks, hy and ru, in Matroska
        pc.play(Stream("${stub.base}media/7.mka"))
        until(10) { played() }
        assertEquals(listOf("hy", "ru"), pc.state.value.audioTracks.map { it.language })
        assertEquals(listOf(true, false), selected())
        pc.setMaxHeight(480)
        pc.selectAudio(1)
        until(10) { selected() == listOf(false, true) }
        val audio = pc.player.trackSelectionParameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_AUDIO, audio.type)

        val first = pc.player
        pc.configure(cfg())
        assertSame(first, pc.player)
        pc.configure(cfg("app_buffer" to "stable"))
        assertNotSame(first, pc.player)
        assertEquals(480, pc.player.trackSelectionParameters.maxVideoHeight)
        assertEquals(audio, pc.player.trackSelectionParameters.overrides.values.single())
        // the new engine reloads the stream and keeps the second track
        until(10) { played() }
        assertEquals(listOf(false, true), selected())
        val second = pc.player
        pc.configure(cfg("app_buffer" to "stable", "app_quality" to "720"))
        assertSame(second, pc.player)
        pc.setMaxHeight(0)
        assertEquals(Int.MAX_VALUE, pc.player.trackSelectionParameters.maxVideoHeight)
    }

    @Test fun theFirstFrameWatchdogSparesAudioOnlyStreamsAndEndsWithRelease() {
        // paused with seconds buffered: an audio-only stream has no frame to render
        pc.play(Stream(tone)); pc.player.pause()
        until(10) { pc.player.bufferedPosition >= 5_000 }
        val engine = pc.player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertSame(engine, pc.player)
        assertFalse(pc.state.value.failed)

        // a dead stream released before the watchdog's 12 s builds no engine after the release
        pc.play(Stream("http://127.0.0.1:1/a.wav"))
        until { pc.player.playerError != null }
        val released = pc.player
        pc.release()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertSame(released, pc.player)
    }

    @Test fun deadPrimaryFallsBackOnlyWhenAllowedAndRetriesEndInFailed() {
        // Safe mode's longer loader retries (about 30 s per attempt) keep the 12 s first-frame
        // watchdog from seeing an error and swapping the decoder in between.
        pc.configure(cfg("app_engine" to "safe"))
        var errors = 0
        pc.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        val dead = Stream("http://127.0.0.1:1/a.wav", fallback = tone)
        pc.play(dead)
        until { pc.state.value.usingFallback }
        // the fourth failure, after three retries, switches
        assertEquals(4, errors)
        assertEquals(tone, uri)
        until { played() }
        assertFalse(pc.state.value.reconnecting)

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
