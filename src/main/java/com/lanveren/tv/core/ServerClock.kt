package com.lanveren.tv.core

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/** Смещение локальных часов от серверных по заголовку Date ответа. */
object ServerClock {
    @Volatile var offsetMs: Long = 0L
        private set

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs
    fun now(): Long = nowMs() / 1000

    /** RFC1123/IMF-fixdate заголовка Date → серверное время минус локальное, с поправкой на задержку. */
    fun observe(date: String?, sentMs: Long, receivedMs: Long) {
        // A null or unparseable Date leaves the offset unchanged.
        val serverMs = runCatching { fmt.get()!!.parse(date ?: return)!!.time }.getOrNull() ?: return
        if (receivedMs - sentMs > 5000) return   // слишком долгий запрос — пропускаем шумную выборку
        // For example, sent 1000, received 1400 and server 10000 give 10000 + 500 − 1200 = 9300.
        val est = serverMs + 500 - (sentMs + receivedMs) / 2 // +500 мс: Date округлён до секунды; минус середина запроса
        // A gap within a minute resets the offset to zero rather than keeping the previous one.
        offsetMs = if (abs(est) <= 60_000) 0L else est // расхождение до минуты не учитываем
    }

    // SimpleDateFormat не потокобезопасен — по экземпляру на поток
    private val fmt = ThreadLocal.withInitial {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }
}

/** Часовой пояс Еревана: UTC+4 без перехода на летнее время. */
val YEREVAN: ZoneId = ZoneOffset.ofHours(4)
