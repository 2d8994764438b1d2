package com.lanveren.tv

import androidx.test.core.app.ApplicationProvider
import com.lanveren.tv.di.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BunoAppTest {
    @Test fun anUncaughtCrashIsSentToTheServerAtTheNextLaunch() = startStub().use { stub ->
        val app = ApplicationProvider.getApplicationContext<BunoApp>()
        assertSame(app, ServiceLocator.app)
        // join waits until the thread has died and its uncaught exception has been handled before
        // the second onCreate runs.
        Thread({ throw IllegalStateException("boom") }, "player").apply { start(); join() }
        // the next launch, now pointed at the server
        app.onCreate()
        // The report is sent asynchronously, so this polls every 50 ms for up to 10 s, reading
        // reports only under the state's lock.
        val until = System.currentTimeMillis() + 10_000
        while (synchronized(stub.state) { stub.state.reports.isEmpty() } && System.currentTimeMillis() < until) Thread.sleep(50)
        val r = synchronized(stub.state) { stub.state.reports.single() }
        // The thread name is appended in brackets, so "boom" thrown on thread "player" arrives as
        // "boom [player]".
        assertEquals(listOf("crash", "IllegalStateException", "boom [player]", "android"),
            listOf(r["kind"], r["code"], r["message"], r["platform"]))
        assertTrue(r.getValue("stack").contains("BunoAppTest"))
    }
}
