/*
 * Checks Playback.resolve, which merges playback settings from server, account and device maps
 * over presets and defaults. The result records in origin which level supplied each value.
 */
package com.lanveren.tv.core

import com.lanveren.tv.core.Playback.Level
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest {
    @Test fun deviceOverAccountOverServer() {
        // app_buffer is set at all three levels and the device wins, so "balanced" is chosen over
        // "fast" and "stable".
        val c = Playback.resolve(
            server = mapOf("app_buffer" to "stable", "app_engine" to "safe", "app_decoder" to "software"),
            account = mapOf("app_buffer" to "fast", "app_engine" to "auto"),
            device = mapOf("app_buffer" to "balanced", "app_quality" to "480"),
            isTv = false,
        )
        assertEquals("balanced", c.buffer); assertEquals(Level.DEVICE, c.origin["app_buffer"])
        // "auto" on the account does not hide the server's value
        assertEquals("safe", c.engine); assertEquals(Level.SERVER, c.origin["app_engine"])
        assertTrue(c.safe)
        // The device's app_quality string "480" comes out as the integer 480 in maxHeight.
        assertEquals(480, c.maxHeight)
        // A key set by no level and no preset is marked DEFAULT.
        assertEquals(Level.DEFAULT, c.origin["app_source"])
    }

    @Test fun presetsFillWhatNoLevelSets() {
        // The server's weak preset fills decoder and maxHeight, but the device's own buffer value
        // still beats the preset.
        val weak = Playback.resolve(mapOf("app_preset" to "weak"), emptyMap(), mapOf("app_buffer" to "stable"), false)
        assertEquals("stable", weak.buffer)
        assertEquals("hardware", weak.decoder); assertEquals(Level.PRESET, weak.origin["app_decoder"])
        assertEquals(720, weak.maxHeight)
        // "auto" means the tv preset on a TV, and stays named "auto"
        val tv = Playback.resolve(emptyMap(), emptyMap(), emptyMap(), isTv = true)
        assertEquals("auto", tv.preset); assertEquals("fast", tv.buffer); assertEquals(Level.PRESET, tv.origin["app_buffer"])
        val phone = Playback.resolve(emptyMap(), emptyMap(), emptyMap(), isTv = false)
        // On a phone, "auto" yields buffer "balanced" and no height cap.
        assertEquals("balanced", phone.buffer); assertNull(phone.maxHeight)
        // values outside the choices are ignored
        assertEquals("exoplayer", Playback.resolve(mapOf("app_engine" to "vlc"), emptyMap(), emptyMap(), false).engine)
    }

    @Test fun serverVetoesAutoFallback() {
        // The device turns auto_fallback on; in the second call the server's fallback_auto false
        // overrides it.
        val on = mapOf("auto_fallback" to true)
        assertTrue(Playback.resolve(emptyMap(), emptyMap(), on, false).autoFallback)
        assertFalse(Playback.resolve(mapOf("fallback_auto" to false), emptyMap(), on, false).autoFallback)
        // Setting app_next_on_fail to "yes" on the account does not turn nextOnFail on.
        assertFalse(Playback.resolve(emptyMap(), mapOf("app_next_on_fail" to "yes"), emptyMap(), false).nextOnFail)
    }
}
