package com.lanveren.tv.ui.home

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import com.lanveren.tv.R
import com.lanveren.tv.cast.CastManager
import com.lanveren.tv.core.Lang
import com.lanveren.tv.core.ServerClock
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.data.remote.CastDto
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.domain.model.Stream
import com.lanveren.tv.domain.usecase.CatalogLogic
import com.lanveren.tv.player.PlayerController
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Prefetched streams older than 25 seconds are fetched again.
 */
internal const val PREFETCH_TTL_MS = 25_000L

// Timeshift window (seconds): 4 hours.
internal const val TIMESHIFT_SEC = 4L * 60 * 60

class TvViewModel(app: Application) : AndroidViewModel(app) {

    private var autoplayDone = false
    internal var castInfo: CastDto? = null
    private var digitJob: Job? = null
    internal var failHandledFor: Int? = null
    private var lease: String? = null
    private var noteJob: Job? = null
    private var pingJob: Job? = null
    private var prefetchJob: Job? = null
    private var tsJob: Job? = null
    internal var tsLoaded = false
    internal var tsPending: Long? = null

    internal val repo = ServiceLocator.channels
    internal val store = ServiceLocator.session
    val player = PlayerController(app, ServiceLocator.mediaClient)

    private val _filter = MutableStateFlow<Filter>(Filter.All)
    private val _query = MutableStateFlow("")

    /** UI-local state (current selection, mode, status), combined into [state]. */
    internal val ui = MutableStateFlow(TvState())

    internal val playback = ServiceLocator.playback
    internal val isTv = ServiceLocator.device.isTv
    internal var channelSettings: Map<String, Any> = emptyMap()

    /** Prefetched neighbour streams: channel id → (fetch time ms, stream). */
    internal val prefetched = ConcurrentHashMap<Int, Pair<Long, Stream>>()

    /** Leaving the foreground stops any prefetch in flight. */
    @Volatile
    var foreground = true
        set(v) {
            field = v
            if (!v) cancelPrefetch()
        }

    /**
     * Eagerly keeps state.value current even with no collector, because the ad clock, zapList and
     * digit read state.value directly.
     */
    val state: StateFlow<TvState> =
        combine(repo.catalog.filterNotNull(), _filter, _query, ui, ::buildTvState)
            .stateIn(viewModelScope, SharingStarted.Eagerly, TvState())

    init {
        // When the cast session ends while casting, resume playback locally.
        CastManager.onEnded = {
            if (ui.value.playerOpen && ui.value.status == StreamStatus.CASTING) retry()
        }
        viewModelScope.launch { CastManager.ui.collect(CastStateCollector(this@TvViewModel)) }

        player.onDiag = { m ->
            val s = ui.value
            viewModelScope.launch { reportSession(this@TvViewModel, m, s) }
        }

        // Refresh catalogue and playback levels, then tick the clock every 10 s
        // for five minutes before refreshing again.
        viewModelScope.launch {
            while (true) {
                refresh()
                // runCatching keeps a failed playback refresh from ending this loop.
                runCatching { playback.refresh() }
                // 30 rounds of 10 000 ms is 300 s between catalogue refreshes.
                repeat(30) { delay(10_000); ui.update { s -> s.copy(now = ServerClock.now()) } }
            }
        }

        val network = ServiceLocator.network
        player.online = { network.state.value.online }
        // A timeshift that ran out returns to the live edge.
        player.onEnded = {
            if (ui.value.timeshift) toLive()
        }

        viewModelScope.launch {
            watchNetwork(network, this@TvViewModel)
        }
        viewModelScope.launch {
            playback.levels.collect(LevelsCollector(this@TvViewModel))
        }
        // Ad clock: counts seconds of actual playback, saves them every 10 s and
        // starts a break once the configured interval is reached.
        viewModelScope.launch {
            // adPrefs and adWatched are declared below this init block and are initialised only
            // after it runs; this first delay keeps the loop from reading them before construction
            // is done.
            delay(1000)
            var sinceSave = 0
            while (true) {
                val s = state.value
                val ads = s.catalog.ads
                if (ads != null && !s.ad && s.playerOpen
                    && player.state.value.playing) {
                    // One increment per one-second round, so ads.interval is in seconds of
                    // playback; nothing counts while an ad shows, the player is closed or playback
                    // is paused.
                    adWatched++
                    if (++sinceSave >= 10) { saveAdClock(); sinceSave = 0 }
                    // Saved before the break starts, so a restart during the ad keeps the reached
                    // count; it is reset only in adDone.
                    if (adWatched >= ads.interval) { saveAdClock(); startAd() }
                }
                delay(1000)
            }
        }

        viewModelScope.launch {
            player.state.collect(FailoverCollector(this@TvViewModel))
        }
        viewModelScope.launch {
            player.state.collect(PlaybackPauseCollector(this@TvViewModel))
        }
    }

    // Ad watch-time is persisted so it survives a restart of the app.
    private val adPrefs: SharedPreferences = app.getSharedPreferences("lanveren_ads", Context.MODE_PRIVATE)
    private var adWatched = adPrefs.getInt("watched", 0)

    internal val thumbs = ConcurrentHashMap<Int, String>()

    private val lang: String
        get() = Lang.get(getApplication<Application>())

    /** Persists the ad watch-time counter. */
    private fun saveAdClock() {
        adPrefs.edit().putInt("watched", adWatched).apply()
    }

    /** Pause playback and show the ad. */
    private fun startAd() {
        player.player.pause()
        ui.update { it.copy(mini = false, ad = true) }
    }

    fun adDone() {
        adWatched = 0
        saveAdClock()
        // Read before clearing ad so the resume decision uses the state the ad interrupted.
        val s = ui.value
        ui.update { it.copy(ad = false) }
        if (!s.playerOpen) return
        // Live resumes at the live edge, since time passed during the ad; an archive resumes where
        // it was paused.
        if (s.archive == null) player.toLive() else player.player.play()
    }

    /** Pull fresh channels + EPG. */
    suspend fun refresh() {
        try {
            repo.refresh(lang)
            ui.update { it.copy(offline = false, loading = false) }
            autoplay()
        } catch (e: ApiException) {
            // Only network errors mark the app offline.
            ui.update { it.copy(offline = e.isNetwork || it.offline, loading = false) }
        }
    }

    /** Once per launch: reopen the last watched channel if autoplay is enabled. */
    private suspend fun autoplay() {
        if (autoplayDone) return
        // Set before the first suspension, so the repeated refresh loop never autoplays twice,
        // even when autoplay is off or no channel was stored.
        autoplayDone = true
        val session = store.settings.first()
        if (!playback.resolve(isTv = isTv).autoplay) return
        // A lastChannel of 0 means no channel was stored.
        if (session.lastChannel == 0) return
        val catalog = repo.catalog.first()
        catalog?.channels?.firstOrNull { it.id == session.lastChannel }?.let { open(it) }
    }

    fun setFilter(f: Filter) { _filter.value = f }

    fun setQuery(q: String) { _query.value = q }

    // ---- Player ----------------------------------------------------------

    /** The list channel-zap walks over (a category, or favorites). */
    private fun zapList(): List<Channel> {
        val s = state.value
        // Fall back to all channels when the current one is not in the list.
        return s.list.takeIf { list -> list.any { it.id == s.current?.id } } ?: s.catalog.channels
    }

    /** Tap a Live channel: always plays the current broadcast. */
    fun open(channel: Channel) {
        ui.update { it.copy(mini = false) }
        play(channel, archive = null)
    }

    /** Tap a past programme of the open channel: plays it from the archive. */
    fun openArchive(channel: Channel, p: Programme)
        = play(channel, p)

    /** Jump back to the live edge of the current channel. */
    fun toLive() = ui.value.current?.let { play(it, archive = null) }

    /** Back 30 s: within the archive, the live buffer, or into the catchup timeline. */
    fun back30(): Boolean {
        val s = ui.value
        val ch = s.current ?: return false
        if (s.timeshift && s.archive != null) {
            shiftTimeshift(-30)
            return true
        }
        if (s.archive != null) {
            player.seekBy(-30_000)
            return true
        }
        // The live buffer is used only with no pending shift, because during a pending shift the
        // player position is not the intended target.
        if (tsPending == null && player.canSeek && player.player.currentPosition >= 30_000) {
            player.seekBy(-30_000)
            return true
        }
        if (ch.catchup == null) {
            note(R.string.timeshift_unavailable)
            return false
        }
        shiftTimeshift(-30)
        return true
    }

    /** Forward 30 s; on live only while behind the edge. */
    fun fwd30(): Boolean {
        val s = ui.value
        if (s.archive == null) {
            // A null distance counts as being at the live edge, where forward is refused.
            if ((player.behindLiveMs() ?: 0L) > 0) {
                player.seekBy(30_000)
                return true
            }
            return false
        }
        if (s.timeshift) {
            shiftTimeshift(30)
            return true
        }
        player.seekBy(30_000)
        return true
    }

    // ---- Timeshift -------------------------------------------------------

    /**
     * The timestamp to resume from. While a shift is pending that's the pending
     * target, not the on-screen player time.
     */
    fun watchedNow(): Long = tsPending ?: watchedAt(ui.value, ServerClock.now())

    /** Seek picker: jump onto the catchup timeline at `t`. */
    fun seekToTime(t: Long) {
        val ch = ui.value.current ?: return
        if (ch.catchup == null) return
        // The picker jump runs with no settle wait.
        goTimeshift(t, delayMs = 0)
    }

    // ---- Thumbnail bases for the seek picker -----------------------------

    fun thumbBase(channelId: Int): String? = thumbs[channelId]

    /** The server timestamp currently on screen. */
    private fun watchedAt(s: TvState, now: Long): Long {
        val a = s.archive
        if (a == null) {
            // Timestamps are server seconds and behindLiveMs is milliseconds: now 1000 and 45 000
            // ms behind gives 955.
            return now - (player.behindLiveMs() ?: 0L) / 1000
        }
        val p = player.player
        // Only a READY player has an honest position.
        val pos = if (tsLoaded && p.playbackState == Player.STATE_READY)
            // Until the new stream is READY this returns a.start, so a previous stream's position
            // never leaks in.
            p.currentPosition.coerceAtLeast(0) / 1000 else 0L
        return a.start + pos
    }

    /** Abandon the in-flight timeshift so late results don't undo the new zap. */
    private fun cancelShift() { tsJob?.cancel(); tsJob = null; tsPending = null }

    /** One jump: apply `sec` on top of the pending shift (or the watched position). */
    private fun shiftTimeshift(sec: Long) =
        goTimeshift((tsPending ?: watchedAt(ui.value, ServerClock.now())) + sec,
            450L)

    /**
     * Jump to an absolute timestamp. `delayMs` is the settle wait before the
     * jump runs; the job is cancelled and replaced by the next jump.
     */
    private fun goTimeshift(at: Long, delayMs: Long) {
        val s = ui.value
        val ch = s.current ?: return
        val now = ServerClock.now()

        val cu = ch.catchup
        // Never earlier than the start of the catchup window.
        val target = maxOf(at, (cu?.first ?: 0L) + 5)
        // Cancelled before either branch, so a jump to the live edge also drops an older pending
        // jump.
        tsJob?.cancel()
        when {
            // Within 15 s of the live edge: go live instead.
            target >= now - 15 -> { tsPending = null; if (s.archive != null) toLive() }
            else -> {
                tsPending = target
                val title = s.archive?.title
                    ?: ch.current(now)?.title
                    ?: ""
                tsJob = viewModelScope.launch {
                    timeshiftAfterDelay(this@TvViewModel, delayMs, ch, target, title)
                }
            }
        }
    }

    fun minimize() {
        if (!ui.value.playerOpen) return
        // No prefetching while minimised.
        cancelPrefetch()
        ui.update { it.copy(mini = true) }
    }

    fun expand() = ui.update { it.copy(mini = false) }

    /** One-shot footnote, cleared after 3.2 s. */
    internal fun note(res: Int) {
        ui.update { it.copy(note = res) }
        noteJob?.cancel()
        // The older timer is cancelled so it cannot clear a newer note early.
        noteJob = viewModelScope.launch { delay(3200); ui.update { it.copy(note = null) } }
    }

    /** Network came back: re-open in the mode we were in, not a fresh play() (which
     *  would flip an archive back to live and resume from 0). */
    internal fun restartAfterNetwork() {
        val s = ui.value; val ch = s.current ?: return
        val a = s.archive
        if (s.timeshift && a != null) {
            val at = watchedAt(s, ServerClock.now())
            // The timeshift is rebuilt as a programme starting at the watched second and spanning
            // 4 h (14 400 s).
            play(ch, Programme(at, at + TIMESHIFT_SEC, a.title), timeshift = true)
            return
        }
        // Only an archive keeps its position in ms; live restarts at the edge.
        val resume = if (a != null) player.player.currentPosition.coerceAtLeast(0) else 0L
        play(ch, a, timeshift = s.timeshift, resumeMs = resume)
    }

    internal fun play(channel: Channel, archive: Programme?, timeshift: Boolean = false,
                     resumeMs: Long = 0) {
        // Only a timeshift keeps the pending jump; anything else drops it.
        if (!timeshift) cancelShift()
        // Cleared so watchedAt ignores the player position until the new stream reports it is
        // loaded.
        tsLoaded = false
        ui.update {
            it.copy(current = channel, archive = archive, status = StreamStatus.LOADING,
                playerOpen = true, timeshift = timeshift && archive != null, limit = null)
        }
        // No prefetching while the stream opens.
        cancelPrefetch()
        viewModelScope.launch { playCoroutine(this, channel, archive, resumeMs, timeshift) }
    }

    // ---- channel / zap ----
    fun step(delta: Int) = neighbour(delta)?.let { open(it) }

    /** The channel `delta` away in the zap list, without switching. */
    fun neighbour(delta: Int): Channel? {
        return CatalogLogic.neighbour(
            zapList(), ui.value.current?.id, delta
        )
    }

    /**
     * No resume position is passed, unlike restartAfterNetwork.
     */
    fun retry() = ui.value.current?.let { c ->
        play(c, ui.value.archive, ui.value.timeshift)
    }

    fun closePlayer() {
        cancelShift()
        cancelPrefetch()
        stopSession()
        player.stop()
        // Reset the status along with the player so no stale state remains.
        ui.update { it.copy(playerOpen = false, status = StreamStatus.IDLE, archive = null, mini = false, timeshift = false, ad = false) }
    }

    // ---- Favorites -------------------------------------------------------

    fun toggleFavorite(channel: Channel): Job = viewModelScope.launch {
        // The new value is the inverse of the favourites at the time of the call; a failed save is
        // ignored.
        runCatching { repo.setFavorite(channel.id, !state.value.catalog.favorites.contains(channel.id)) }
    }

    // ---- Digit channel jump ---------------------------------------------

    /** Keys 0-9: build a number, then zap after a short idle. */
    fun digit(d: Int) {
        // Digits append as text and keep the last four: "123" plus 4 is "1234", then 5 gives
        // "2345".
        val v = (ui.value.digits + d).takeLast(4)
        ui.update { it.copy(digits = v) }
        digitJob?.cancel()
        // Each key restarts the 1.5 s wait; digits are cleared even when no channel has that
        // number.
        digitJob = viewModelScope.launch {
            delay(1_500)
            CatalogLogic.byNumber(state.value.catalog.channels, v)?.let { open(it) }
            ui.update { it.copy(digits = "") }
        }
    }

    // ---- EPG -------------------------------------------------------------

    /** Programmes for the overlay's timeline; falls back to Now/Next on failure. */
    suspend fun programmes(channel: Channel): List<Programme> {
        val nowSec = ServerClock.now()
        val cu = channel.catchup
        // Reach back into the catchup window, at most 60 h.
        val from = if (cu != null) maxOf(cu.first, nowSec - 60 * 3600) else nowSec - 2 * 3600

        return runCatching {
            repo.programmes(channel.id, lang, from, nowSec + 12 * 3600)
        }.getOrElse { channel.nowNext }
    }

    internal fun applyConfig() {
        val cfg = playback.resolve(channelSettings, isTv)
        player.configure(cfg)
        player.setMaxHeight(cfg.maxHeight ?: 0)
    }

    // ---- Session lifecycle ---------------------------------------------

    internal fun startSession(s: Stream) {
        // A stream without cast info keeps the previous one.
        castInfo = s.cast ?: castInfo
        // Heartbeat for each new lease.
        if (s.lease != null && s.lease != lease) {
            lease = s.lease
            pingJob?.cancel()
            pingJob = viewModelScope.launch {
                var leaseChannelId = 0
                while (true) {
                    delay(30_000L)
                    // Reads the field each round: the lease may have been replaced.
                    val l = lease ?: break
                    val nowChannel = ui.value.current ?: break
                    // In the background only a cast session keeps pinging.
                    if (!foreground && ui.value.status != StreamStatus.CASTING) continue
                    // Records which channel this lease served, so after "ended" that channel is
                    // requested again and only adopted if it is still current.
                    leaseChannelId = nowChannel.id
                    // A failed ping yields null, matches no branch and the loop keeps going.
                    when (runCatching { repo.ping(l, nowChannel.id) }.getOrNull()) {
                        "ended" -> {
                            lease = null
                            try {
                                val next = repo.stream(leaseChannelId)
                                if (ui.value.current?.id == leaseChannelId) {
                                    // With lease cleared, startSession starts a new heartbeat and
                                    // cancels this one; the break ends it either way.
                                    startSession(next)
                                }
                            } catch (e: ApiException) {
                                // The stream limit refused a new lease: show the limit screen.
                                if (e.status == 409 && e.code == "stream_limit") onLimit(e)
                            }
                            break
                        }
                        // The server ended this stream: stop the player and any cast.
                        "kicked" -> {
                            lease = null
                            player.stop()
                            if (CastManager.ui.value.connected) CastManager.stop()
                            ui.update { it.copy(status = StreamStatus.KICKED) }
                            break
                        }
                    }
                }
            }
        }
    }

    private fun stopSession() {
        pingJob?.cancel()
        // NonCancellable so the stop request is still sent while the scope is being cleared.
        lease?.let { id ->
            viewModelScope.launch(NonCancellable) {
                runCatching { repo.stopPlayback(id) }
            }
        }
        // The stop request captured the id above before the field is cleared.
        lease = null
    }

    /** The stream limit refused playback — put up the blocking screen. */
    internal fun onLimit(e: ApiException) {
        val d = e.details
        player.stop()
        ui.update {
            // Without details the screen shows a limit of 0, no active streams and no upgrade.
            it.copy(status = StreamStatus.LIMIT, limit = StreamLimitUi(
                d?.limit ?: 0,
                d?.active ?: emptyList(),
                d?.upgrade?.isNotEmpty() == true,
            ))
        }
    }

    /** "This device": stop the other stream, then retry the one that was refused. */
    fun kick(otherLease: String): Job = viewModelScope.launch {
        runCatching { repo.kick(otherLease) }
        // Retries even when the kick request failed.
        retry()
    }

    // ---- Prefetch --------------------------------------------------------

    /** After 2 s on a live channel, fetch the neighbours' streams and warm their playlists. */
    internal fun schedulePrefetch(currentId: Int) {
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch {
            delay(2000)
            val s = ui.value
            // Re-checked after the wait because the player may have changed, minimised or closed
            // meanwhile.
            if (!foreground || s.mini || !s.playerOpen || s.archive != null
                || s.current?.id != currentId
                || CastManager.ui.value.connected
                || !ServiceLocator.network.prefetchAllowed()) return@launch
            val now = System.currentTimeMillis()
            // Drop entries older than 25 s.
            prefetched.entries.removeAll { now - it.value.first > PREFETCH_TTL_MS }
            val targets = listOfNotNull(neighbour(1), neighbour(-1))
                .distinctBy { it.id }
                .filter { it.id != currentId && !prefetched.containsKey(it.id) }
            for (ch in targets) {
                // A neighbour whose fetch fails is skipped; the rest still run.
                val stream = runCatching { repo.stream(ch.id, prefetch = true) }.getOrNull() ?: continue
                prefetched[ch.id] = System.currentTimeMillis() to stream
                warmPlaylist(stream.url)
            }
        }
    }

    private suspend fun warmPlaylist(url: String) =
        withContext(Dispatchers.IO) { this.warmPlaylist(url) }

    fun cancelPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
    }

    // ---- Cast ------------------------------------------------------------

    fun castTo(routeId: String) {
        // Casting needs cast info from an earlier stream; without it nothing happens.
        val info = castInfo ?: return
        player.stop()
        ui.update { it.copy(status = StreamStatus.CASTING) }
        CastManager.castTo(routeId, info)
    }

    override fun onCleared() {
        stopSession()
        player.release()
    }
}
