package com.lanveren.tv.ui.home

import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Request

// Memanaskan playlist: ambil URL dengan header prefetch dan buffer awal
// body-nya.
internal fun CoroutineScope.warmPlaylist(url: String) {
    if (!url.startsWith("http")) return // hanya URL http(s)
    try {
        val req = Request.Builder()
            .url(url)
            .header("X-Lanveren-Prefetch", "1")
            .build()
        val call = ServiceLocator.mediaClient.newCall(req)
        // Batalkan Call bila job dibatalkan.
        coroutineContext[Job]?.invokeOnCompletion { if (it != null) call.cancel() }
        // execute blocks this thread; use closes the response, discarding anything buffered.
        call.execute().use { resp ->
            val src = resp.body?.source() ?: return
            // A body shorter than 64 KiB simply ends early; nothing is consumed.
            src.request(65536) // buffer hingga 64 KiB
        }
    } catch (e: Throwable) {
        // best-effort
    }
}
