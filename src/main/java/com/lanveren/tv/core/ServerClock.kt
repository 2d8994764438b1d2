package com.lanveren.tv.core

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** Offset of the local clock from the server's, from the response Date header. */
object ServerClock {
    @Volatile var offsetMs: Long = 0L
        private set

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs
    fun now(): Long = nowMs() / 1000

    /** RFC1123/IMF-fixdate Date header → server time minus local time, corrected for latency. */
    fun observe(date: String?, sentMs: Long, receivedMs: Long) {
        // A null or unparseable Date leaves the offset unchanged.
        val serverMs = runCatching { fmt.get()!!.parse(date ?: return)!!.time }.getOrNull() ?: return
        if (receivedMs - sentMs > 5000) return   // request too slow: skip the noisy sample
        // For example, sent 1000, received 1400 and server 10000 give 10000 + 500 − 1200 = 9300.
        val est = serverMs + 500 - (sentMs + receivedMs) / 2 // +500 ms: Date is whole seconds; minus request midpoint
        // A gap within a minute resets the offset to zero rather than keeping the previous one.
        offsetMs = if (abs(est) <= 60_000) 0L else est // ignore a drift of up to a minute
    }

    // SimpleDateFormat is not thread-safe: one instance per thread
    private val fmt = ThreadLocal.withInitial {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }
}

/** Yerevan time zone: UTC+4 with no daylight saving time. */
val YEREVAN: ZoneId = ZoneOffset.ofHours(4)
