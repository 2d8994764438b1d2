package com.lanveren.tv.ui.home

import com.lanveren.tv.R
import com.lanveren.tv.cast.CastManager
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Body of the play() coroutine.
internal suspend fun TvViewModel.playCoroutine(
    scope: CoroutineScope,
    channel: Channel,
    /** Non-null for archive: the stream is fetched for that programme's range
     * (`start` and a duration of 60 s – 6 h). */
    archive: Programme?,
    /** Resume position (ms); seeked to after play when > 0. */
    resumeMs: Long,
    /** When true, a 404 falls back to live. */
    timeshift: Boolean,
) {
    try {
        // Use a prefetched stream that has not expired; archive does not use
        // prefetch.
        val cached = if (archive != null) null else prefetched.remove(channel.id)?.takeIf {
            // The entry is removed even when expired, so a stale stream is dropped rather than
            // kept for a later play.
            System.currentTimeMillis() - it.first < PREFETCH_TTL_MS
        }?.second
        // Archive duration is clamped to 60..21600 seconds: a 10-hour programme requests 21600, a
        // 30-second one 60.
        val s = cached ?: repo.stream(
            channelId = channel.id,
            archive = archive?.let { it.start to (it.stop - it.start).coerceIn(60, 6 * 60 * 60) },
        )
        // The channel or archive changed during the fetch.
        if (ui.value.current?.id != channel.id || ui.value.archive != archive) return
        if (cached != null) {
            // Prefetched stream: the follow-up (startStream) runs in a separate coroutine.
            scope.launch { startStream(this@playCoroutine, channel) }
        } else {
            startSession(s)
        }
        channelSettings = s.settings
        applyConfig()
        if (CastManager.ui.value.connected) {
            // Control is handed to Chromecast — don't touch the local player.
            castInfo?.let { CastManager.update(it) }
            ui.update {
                it.copy(
                    status = StreamStatus.CASTING,
                )
            }
            // Remember the channel, like the local branch below.
            store.setLastChannel(channel.id)
            // Returning here skips schedulePrefetch while casting.
            return
        } else {
            player.play(s)
            s.thumb?.let { thumbs[channel.id] = it }
            tsLoaded = true
            // Seek only after play(s), so the position applies to the new stream.
            if (resumeMs > 0) player.player.seekTo(resumeMs)
            ui.update {
                it.copy(
                    status = StreamStatus.PLAYING,
                )
            }
            // Remember the last channel.
            store.setLastChannel(channel.id)
        }
        schedulePrefetch(channel.id)
    } catch (e: ApiException) {
        // Every API error stops local playback before the status-specific handling.
        player.stop()
        // The stream limit goes to onLimit and leaves status unchanged.
        if (e.status == 409 && e.code == "stream_limit") {
            onLimit(e)
            return
        }
        // Timeshift unavailable: play live instead.
        if (timeshift && e.status == 404) {
            note(R.string.timeshift_unavailable)
            play(channel, null)
            return
        }
        // 402 shows INACTIVE; any other failure shows ERROR.
        ui.update {
            it.copy(
                status = if (e.status == 402) StreamStatus.INACTIVE else StreamStatus.ERROR,
            )
        }
        // Archive not found: clear the programme slot.
        if (archive != null && e.status == 404) {
            // Other archive errors keep the programme slot.
            ui.update { it.copy(archive = null) }
        }
    }
}
