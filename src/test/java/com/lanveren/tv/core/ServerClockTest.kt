/*
 * Checks how ServerClock derives offsetMs from an HTTP Date header and the local times at which
 * the request started and ended.
 */
package com.lanveren.tv.core

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ServerClockTest {
    private fun http(ms: Long) = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(ms))

    @Test fun offsetFromDateHeader() {
        val local = 1_700_000_000_000L
        ServerClock.observe(http(local + 3_600_000), local, local + 400)
        // The header is one hour ahead and the round trip takes 400 ms. The expected value counts
        // the header as mid-second (+500) and the request as mid-trip (−200): 3 600 000 + 500 −
        // 200 = 3 600 300.
        assertEquals(3_600_000L + 500 - 200, ServerClock.offsetMs)
        // a slow request or an unreadable header leaves it alone
        ServerClock.observe(http(local), local, local + 6000)
        ServerClock.observe("yesterday", local, local + 10)
        assertEquals(3_600_300L, ServerClock.offsetMs)
        // within a minute counts as in sync
        ServerClock.observe(http(local + 30_000), local, local)
        // A header 30 s ahead is within a minute, so the offset goes back to 0.
        assertEquals(0L, ServerClock.offsetMs)
    }
}
