/*
 * Wraps a Media3 ExoPlayer for live and archived streams: it rebuilds the engine when decoder,
 * buffer or safety settings change, and it recovers from playback failures. play() orders the
 * primary and optional fallback URL, then load() builds the media item (MIME type from the path,
 * optional DRM) and arms a 12-second first-frame watchdog. The Player listener feeds update(),
 * which publishes PlaybackState, and sends errors to scheduleRetry(), which backs off, switches to
 * the fallback URL or marks the stream failed. When the watchdog fires, rebuild() swaps in an
 * engine with the other decoder, and observers follow the swap through playerFlow.
 */
package com.lanveren.tv.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.lanveren.tv.core.Playback
import com.lanveren.tv.core.ServerClock
import com.lanveren.tv.domain.model.Stream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.UUID

class PlayerController(private val context: Context, okHttp: OkHttpClient) {

    /**
     * Retry and watchdog coroutines run on the main dispatcher; SupervisorJob keeps one failed
     * child from cancelling the others, and release() cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A single factory is shared by every engine build, so headers set on it in load() also reach
     * players built later.
     */
    private val httpFactory = OkHttpDataSource.Factory(okHttp).setUserAgent("lanveren-android")
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state

    /**
     * Engine settings the live player was built with; this can differ from configured while the
     * decoder-swap recovery is active.
     */
    private var engine = EngineCfg()
    /**
     * Always reads the current engine, so callers must not hold on to the instance across a
     * rebuild.
     */
    val player: ExoPlayer get() = _player.value

    /**
     * The sort key is a Boolean, and false sorts first, so "software" moves software-only decoders
     * to the front and "hardware" moves accelerated ones there; the sort is stable, so the default
     * order holds otherwise. Any other value keeps the default list.
     */
    private fun selector(decoder: String) = MediaCodecSelector { mime, secure, tunnel ->
        val list = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel)
        when (decoder) {
            "software" -> list.sortedBy { !it.softwareOnly }
            "hardware" -> list.sortedBy { !it.hardwareAccelerated }
            else -> list
        }
    }

    private fun build(e: EngineCfg): ExoPlayer {
        // The four values are passed, in order, as the min, max, playback and rebuffer durations
        // of the load control.
        val buffers = Playback.bufferMs(e.buffer)
        val renderers =
            (if (e.plain) DefaultRenderersFactory(context) else BunoRenderersFactory(context))
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(selector(e.decoder))
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

        val mediaSources = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
            .setLoadErrorHandlingPolicy(
                DefaultLoadErrorHandlingPolicy(if (e.safe) 8 else DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT)
            )

        return ExoPlayer.Builder(context, renderers)
            .setMediaSourceFactory(mediaSources)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(buffers[0], buffers[1], buffers[2], buffers[3])
                    .build()
            )
            .build().apply {
                playWhenReady = true
                setHandleAudioBecomingNoisy(true)
                // The same listener objects are attached to every engine; rebuild() detaches the
                // listener from the old one before releasing it.
                addListener(listener)
                addAnalyticsListener(diag)
            }
    }

    fun configure(c: Playback.Config) {
        cfg = c
        // Keeps the user's choice separate from engine, so play() can restore it after the
        // watchdog has switched decoders.
        configured = EngineCfg(c.decoder, c.buffer, c.safe)
        // Relies on structural equality, so an identical config does not tear down a playing
        // engine.
        if (configured == engine) return
        rebuild(configured)
    }

    /** Swap the engine for a freshly built one, keeping the track selection. */
    private fun rebuild(next: EngineCfg) {
        engine = next
        val old = _player.value
        val tracks = old.trackSelectionParameters
        val fresh = build(next)
        fresh.trackSelectionParameters = tracks
        _player.value = fresh // observers rebind first…
        old.removeListener(listener) // …then the old engine is torn down
        old.release()
        // Reloads the current stream on the new engine at the URL index in use, or at the stream's
        // own URL if the index is out of range; stallStage is not reset, so a second watchdog hit
        // marks the stream failed.
        current?.let { stream ->
            retryJob?.cancel()
            attempts = 0
            load(urls.getOrElse(urlIndex) { stream.url }, stream)
        }
    }

    // ── Diagnostics (ExoPlayer AnalyticsListener) ────────────────
    private val info = mutableMapOf<String, String>()
    private var firstFrame = false

    /**
     * Does nothing unless a diagnostics sink is set. Keys in the snapshot override same-named
     * decoder keys collected in info.
     */
    private fun report(reason: String) {
        val sink = onDiag ?: return
        val err = player.playerError?.let { "${it.errorCodeName}: ${it.cause}" } ?: ""
        // Lists the first format's MIME type of each track group, with "*" after the selected
        // ones.
        val tracks = player.currentTracks.groups.joinToString {
            it.getTrackFormat(0).sampleMimeType + (if (it.isSelected) "*" else "")
        }
        sink(info + mapOf(
            "reason" to reason,
            "stage" to stallStage.toString(),
            "engine" to engine.toString(),
            "state" to player.playbackState.toString(),
            "pos" to player.currentPosition.toString(),
            "buffered" to player.bufferedPosition.toString(),
            "live" to player.isCurrentMediaItemLive.toString(),
            "error" to err.take(300),
            "tracks" to tracks
        ))
    }

    private fun watch() {
        watchJob?.cancel()
        watchJob = scope.launch {
            // Gives the stream 12 seconds to render a frame before it is judged.
            delay(12_000)
            // Only judge when the network is up: a dead uplink is not a decoder fault. Nor is an
            // audio-only stream, which has no frame to render.
            val audioOnly = !player.currentTracks.isEmpty && !player.currentTracks.containsType(C.TRACK_TYPE_VIDEO)
            if (firstFrame || !online() || audioOnly) return@launch
            // Stuck = buffered far ahead but nothing rendered → decoder fault.
            val starved = (player.bufferedPosition - player.currentPosition) < 4000
                    && player.playerError == null
            if (starved) return@launch
            report("no_first_frame")
            if (stallStage == 0) {
                stallStage = 1
                // The first stall flips to the other decoder (anything but "software" becomes
                // "software") and uses the default renderers factory.
                rebuild(engine.copy(
                    decoder = if (engine.decoder == "software") "hardware" else "software",
                    plain = true
                ))
                // the watcher re-arms when rebuild() reloads the stream
            } else {
                // Still no frame after switching decoders: surface it as failed.
                _state.value = _state.value.copy(preparing = false, failed = true, reconnecting = false)
            }
        }
    }

    // ── State + recovery ─────────────────────────────────────────
    private val currentState get() = _state.value

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // A successful start clears the retry budget, so backoff restarts at one second after
            // the next failure.
            if (playbackState == Player.STATE_READY) attempts = 0
            if (playbackState == Player.STATE_ENDED) onEnded?.invoke()
            update()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) = update()
        override fun onTracksChanged(tracks: Tracks) = update()
        override fun onPlayerError(err: PlaybackException) {
            // Fell behind the live window: jump back to the live edge.
            if (err.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                // This path does not count against the retry budget.
                player.seekToDefaultPosition(); player.prepare(); return
            }
            scheduleRetry()
        }
    }

    private fun update() {
        val tracks = player.currentTracks
        // Example: video heights 1080, 720, 720 and 0 give [1080, 720]; unknown heights are
        // dropped.
        val qualities = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { g -> (0 until g.length).map { g.getTrackFormat(it).height } }
            .filter { it > 0 }.distinct().sortedDescending()
        // Enumerate audio tracks in group order so the index matches selectAudio()'s group index.
        val audios = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.mapIndexed { i, g ->
            val f = g.getTrackFormat(0)
            // The display name uses the label, then the upper-cased language, then an empty
            // string.
            AudioTrack(i, f.label ?: f.language?.uppercase() ?: "", f.language, g.isSelected)
        }
        _state.value = currentState.copy(
            preparing = player.playbackState == Player.STATE_BUFFERING ||
                    player.playbackState == Player.STATE_IDLE,
            playing = player.isPlaying,
            reconnecting = if (player.isPlaying) false else currentState.reconnecting,
            failed = if (player.isPlaying) false else currentState.failed,
            qualities = qualities,
            audioTracks = audios
        )
    }

    private var retryJob: Job? = null
    /**
     * The last config passed to configure(); null means no config has been given yet, and the
     * retry code then treats autoFallback as allowed and safe mode as off.
     */
    private var cfg: Playback.Config? = null
    private var current: Stream? = null
    /**
     * One or two URLs in the order they are tried; urlIndex points at the one in use.
     */
    private var urls = listOf<String>()
    private var urlIndex = 0
    /**
     * Failed retries on the current URL; it is reset by play(), rebuild(), a ready state and the
     * switch to the fallback URL.
     */
    private var attempts = 0
    /**
     * 0 until the watchdog has swapped decoders for this stream, then 1; play() resets it.
     */
    private var stallStage = 0
    // First-frame watchdog: catches a "ready but nothing renders" decoder stall.
    private var watchJob: Job? = null
    private var configured = EngineCfg()
    /**
     * Receives the map built by report().
     */
    var onDiag: ((Map<String, String>) -> Unit)? = null
    /** Real link state from the connectivity monitor; the host injects it. */
    var online: () -> Boolean = { true }
    /** Fired when the current item finished playing. */
    var onEnded: (() -> Unit)? = null

    private val diag = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            t: AnalyticsListener.EventTime, decoderName: String,
            initializedTimestampMs: Long, initializationDurationMs: Long
        ) { info["vdec"] = decoderName }
        override fun onAudioDecoderInitialized(
            t: AnalyticsListener.EventTime, decoderName: String,
            initializedTimestampMs: Long, initializationDurationMs: Long
        ) { info["adec"] = decoderName }
        override fun onVideoInputFormatChanged(
            t: AnalyticsListener.EventTime, f: Format,
            e: DecoderReuseEvaluation?
        ) { info["vfmt"] = "${f.sampleMimeType} ${f.codecs} ${f.width}x${f.height} ${f.frameRate}" }
        override fun onAudioInputFormatChanged(
            t: AnalyticsListener.EventTime, f: Format,
            e: DecoderReuseEvaluation?
        ) { info["afmt"] = "${f.sampleMimeType} ${f.codecs} ${f.sampleRate}/${f.channelCount}" }
        override fun onRenderedFirstFrame(
            t: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long
        ) { firstFrame = true }
        override fun onDroppedVideoFrames(
            t: AnalyticsListener.EventTime, dropped: Int, ms: Long
        ) { info["dropped"] = ((info["dropped"]?.toIntOrNull() ?: 0) + dropped).toString() }
        override fun onVideoCodecError(t: AnalyticsListener.EventTime, e: Exception) {
            info["vcodec_err"] = e.toString().take(300)
        }
        override fun onAudioCodecError(t: AnalyticsListener.EventTime, e: Exception) {
            info["acodec_err"] = e.toString().take(300)
        }
        override fun onAudioSinkError(t: AnalyticsListener.EventTime, e: Exception) {
            info["asink_err"] = e.toString().take(300)
        }
    }

    // Built last: build() needs the listeners above to be initialized.
    private val _player = MutableStateFlow(build(engine))

    /** Emits every (re)built player — observers swap when the engine is rebuilt. */
    val playerFlow: StateFlow<ExoPlayer> = _player

    private fun scheduleRetry() {
        retryJob?.cancel()
        // No connectivity: park in reconnecting instead of burning retries.
        if (!online()) {
            // No retry is scheduled here, so leaving this state needs a later error, retry() or
            // play().
            _state.value = currentState.copy(preparing = false, reconnecting = true)
            return
        }
        // Try the fallback URL before burning retries on a dead primary.
        if (attempts >= 3 && urls.size > 1 && urlIndex == 0 && cfg?.autoFallback != false) {
            urlIndex = 1; attempts = 0
            current?.let { load(urls[1], it) }
            // When the config puts the fallback URL first, urls[1] is the stream's own URL, so
            // usingFallback becomes false.
            _state.value = currentState.copy(reconnecting = true, usingFallback = urls[1] == current?.fallback)
            return
        }
        // The cap is checked after the fallback switch, and attempts restart at zero there, so the
        // fallback URL gets a full budget.
        val cap = if (cfg?.safe == true) 16 else 8
        if (attempts >= cap) {
            report("failed")
            _state.value = currentState.copy(preparing = false, failed = true, reconnecting = false); return
        }
        // Doubling backoff: attempts 0, 1, 2 and 3 wait 1, 2, 4 and 8 seconds; from 4 on, 16 s is
        // capped to 15 s.
        val delay = (1_000L shl attempts.coerceAtMost(4)).coerceAtMost(15_000L)
        attempts++
        _state.value = currentState.copy(reconnecting = true)
        retryJob = scope.launch { delay(delay); player.prepare(); player.play() }
    }

    // ── Public API ───────────────────────────────────────────────
    fun play(stream: Stream) {
        retryJob?.cancel()
        attempts = 0
        current = stream
        stallStage = 0
        // Every stream starts from the user's configured engine, not from a
        // previous stream's fallback state.
        if (engine != configured) { current = null; rebuild(configured); current = stream }
        val fallback = stream.fallback
        urls = when {
            fallback == null -> listOf(stream.url)
            cfg?.source == "fallback" -> listOf(fallback, stream.url)
            else -> listOf(stream.url, fallback)
        }
        urlIndex = 0
        // Replaces the whole state, which drops qualities, tracks and the failed flag left by the
        // previous stream.
        _state.value = PlaybackState(preparing = true, usingFallback = urls[0] == fallback)
        player.stop(); player.clearMediaItems()
        load(urls[0], stream)
    }

    private fun load(url: String, stream: Stream) {
        // The stream's headers go on the shared HTTP factory and are also sent as DRM license
        // request headers below.
        httpFactory.setDefaultRequestProperties(stream.headers)
        val mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).apply {
            // Uri.path leaves out the query, so "…/index.m3u8?token=1" is still detected as HLS;
            // other paths get no MIME type and the player infers it.
            val path = Uri.parse(url).path?.lowercase().orEmpty()
            // Set the MIME type from the path extension.
            when {
                path.endsWith(".m3u8") || path.endsWith(".m3u") -> setMimeType(MimeTypes.APPLICATION_M3U8)
                path.endsWith(".mpd") -> setMimeType(MimeTypes.APPLICATION_MPD)
            }
            // An unknown DRM scheme name adds no DRM configuration at all.
            drmUuid(stream.drm)?.let { uuid ->
                setDrmConfiguration(
                    MediaItem.DrmConfiguration.Builder(uuid).apply {
                        stream.licenseUrl?.let { setLicenseUri(it) }
                        setLicenseRequestHeaders(stream.headers)
                        setMultiSession(false)
                    }.build()
                )
            }
        }.build()

        if (stream.archive && stream.drm == null) {
            // Only DRM-free (drm == null) archived HLS uses the custom extractor. Other
            // archived formats go through the default factory.
            if (mediaItem.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8) {
                // Archived HLS gets its own source that accepts non-IDR keyframes.
                val source = HlsMediaSource.Factory(DefaultDataSource.Factory(context, httpFactory))
                    .setExtractorFactory(
                        DefaultHlsExtractorFactory(
                            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true
                        )
                    )
                    .createMediaSource(mediaItem)
                // This source is built outside the player's media source factory, so the retry
                // policy from build() does not apply to it.
                player.setMediaSource(source)
            } else {
                player.setMediaItem(mediaItem)
            }
        } else {
            player.setMediaItem(mediaItem)
        }
        player.prepare(); player.play()
        // Each load resets the first-frame flag and decoder info and re-arms the watchdog,
        // cancelling the previous one.
        firstFrame = false; info.clear(); watch()
    }

    /**
     * Matches the scheme name case-insensitively; null or any other name gives null.
     */
    private fun drmUuid(scheme: String?): UUID? = when (scheme?.lowercase()) {
        "widevine" -> C.WIDEVINE_UUID
        "clearkey" -> C.CLEARKEY_UUID
        "playready" -> C.PLAYREADY_UUID
        else -> null
    }

    /**
     * Starts the current stream over from its first URL with a fresh retry budget and the
     * configured engine.
     */
    fun retry() { current?.let { play(it) } }

    val failed get() = _state.value.failed

    fun setMaxHeight(height: Int) {
        val params = player.trackSelectionParameters.buildUpon()
        // A height of 0 or less removes the limit; otherwise only the height is capped and the
        // width is left free.
        if (height <= 0) params.clearVideoSizeConstraints()
        else params.setMaxVideoSize(Int.MAX_VALUE, height)
        player.trackSelectionParameters = params.build()
    }

    fun selectAudio(index: Int) {
        // The index counts audio groups in the same order as update() numbers its AudioTrack
        // entries; an out-of-range index is ignored.
        val group = player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .getOrNull(index) ?: return
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
    }

    /** Distance behind the live edge in ms, or null when the item is not a seekable live one. */
    fun behindLiveMs(): Long? {
        if (!player.isCurrentMediaItemLive) return null
        if (!player.isCurrentMediaItemSeekable) return null
        val offset = player.currentLiveOffset
        if (offset == C.TIME_UNSET) return null
        val target = player.currentMediaItem?.liveConfiguration
            ?.targetOffsetMs?.takeIf { it != C.TIME_UNSET } ?: 0L
        // Example: live offset 30000, server clock offset 0 and target 20000 give 10000 ms behind;
        // results are floored at 0.
        return (offset + ServerClock.offsetMs - target).coerceAtLeast(0)
    }

    val canSeek get() = player.isCurrentMediaItemSeekable

    /** Seek relative to the current position, clamped to the item's duration. */
    fun seekBy(ms: Long) {
        if (!player.isCurrentMediaItemSeekable) return
        val target = (player.currentPosition + ms)
            .coerceIn(0, player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE)
        player.seekTo(target)
    }

    fun toLive() { player.seekToDefaultPosition(); player.play() }
    /**
     * current is kept, so retry() can restart the same stream after a stop.
     */
    fun stop() { retryJob?.cancel(); watchJob?.cancel(); player.stop() }
    /**
     * The controller cannot be used after this, since its scope is cancelled and the engine is
     * released.
     */
    fun release() { scope.cancel(); player.release() }
}
