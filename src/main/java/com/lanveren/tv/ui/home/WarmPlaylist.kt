package com.lanveren.tv.ui.home

import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.Request

// Warms up a playlist: fetches the URL with the prefetch header and buffers the
// start of its body.
internal fun CoroutineScope.warmPlaylist(url: String) {
    if (!url.startsWith("http")) return // http(s) URLs only
    try {
        val req = Request.Builder()
            .url(url)
            .header("X-Lanveren-Prefetch", "1")
            .build()
        val call = ServiceLocator.mediaClient.newCall(req)
        // Cancel the Call if the job is cancelled.
        coroutineContext[Job]?.invokeOnCompletion { if (it != null) call.cancel() }
        // execute blocks this thread; use closes the response, discarding anything buffered.
        call.execute().use { resp ->
            val src = resp.body?.source() ?: return
            // A body shorter than 64 KiB simply ends early; nothing is consumed.
            src.request(65536) // buffer up to 64 KiB
        }
    } catch (e: Throwable) {
        // best-effort
    }
}
