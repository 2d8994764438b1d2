package com.lanveren.tv.cast

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.CastContext
import com.lanveren.tv.data.remote.CastDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun castsToTheDeviceFoundPausesAndStops() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric clears the platform MediaRouter's statics after each test; getting the service
        // brings them back for androidx's router, which CastManager may keep from an earlier test.
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        // BunoApp has run CastManager.init
        val device = CastContext.getSharedInstance(app).device
        CastManager.startDiscovery(); idle()
        val route = CastManager.ui.value.routes.single()
        assertTrue(CastManager.ui.value.available)
        var ended = 0
        CastManager.onEnded = { ended++ }
        // without a session, update only keeps the media for castTo
        val news = CastDto(url = "https://media.example/live/1.m3u8", title = "News")
        CastManager.update(news); idle()
        assertEquals(null, device.url)
        CastManager.castTo(route.id, news); idle()
        CastManager.ui.value.let {
            assertEquals(listOf(true, "Living Room TV", "News", false), listOf(it.connected, it.device, it.castingTitle, it.paused))
        }
        assertEquals(Uri.parse(news.url) to "News", device.url to device.title)
        // zapping while casting loads the next channel on the device
        CastManager.update(news.copy(url = "https://media.example/live/2.m3u8", title = "Sport")); idle()
        assertEquals("Sport" to "Sport", CastManager.ui.value.castingTitle to device.title)
        CastManager.togglePause(); idle()
        assertEquals(true to true, CastManager.ui.value.paused to device.paused)
        CastManager.togglePause(); idle()
        assertEquals(false, CastManager.ui.value.paused)
        CastManager.stop(); idle()
        assertEquals(listOf(false, "", 1, null), listOf(CastManager.ui.value.connected, CastManager.ui.value.castingTitle, ended, device.url))
        CastManager.onEnded = null
    }
}
