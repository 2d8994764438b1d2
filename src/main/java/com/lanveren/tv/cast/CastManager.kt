/*
 * Keeps one process-wide Cast controller and publishes its state as a single CastUi flow. init
 * gets the shared CastContext and MediaRouter and registers the session listener. It does nothing
 * on TV, and when Cast is missing ctx stays null. startDiscovery and stopDiscovery attach and
 * detach the router callback that rebuilds the route list. castTo and update store media in
 * pending, and connected loads it, so media chosen before a session exists plays once one starts.
 */
package com.lanveren.tv.cast

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.lanveren.tv.data.remote.CastDto
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Chromecast control: device discovery, casting, state.
 *
 * Devices are discovered through the mediarouter library and exposed
 * as [CastUi.routes].
 */
object CastManager {
    private const val TAG = "BunoCast"

    /** null if Google Cast is unavailable on the device. */
    private var ctx: CastContext? = null
    /**
     * Stays null when init returned early or MediaRouter failed; every route-related call then
     * does nothing.
     */
    private var router: MediaRouter? = null
    /**
     * Holds the last media passed to castTo or update. It is loaded on every connect, including
     * resumes, and only stop clears it.
     */
    private var pending: CastDto? = null
    /**
     * Every change goes through update with copy, so concurrent writers keep each other's fields.
     */
    private val _ui = MutableStateFlow(CastUi())
    val ui: StateFlow<CastUi> = _ui
    /** Only devices that support the Default Media Receiver (CC1AD845). */
    private val selector by lazy {
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
            .build()
    }
    /** Any route change rebuilds the list. */
    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteRemoved(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteChanged(r: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
    }
    /**
     * Rebuilds from the router's full current list rather than patching per event, so added,
     * removed and changed routes all give the same result.
     */
    private fun refreshRoutes() {
        val r = router ?: return
        // Drops the default local route, disabled routes and routes not matching the Default Media
        // Receiver; a null description becomes an empty string.
        val list = r.routes
            .filter { !it.isDefault && it.isEnabled && it.matchesSelector(selector) }
            .map { CastRoute(it.id, it.name, it.description ?: "") }
        _ui.update { it.copy(routes = list) }
    }
    // ── Start/stop discovery ───│
    fun startDiscovery() { router?.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY) ; refreshRoutes() }
    /**
     * Any exception from removeCallback is caught and dropped.
     */
    fun stopDiscovery() { runCatching { router?.removeCallback(routerCallback) } }
    /**
     * Only a non-TV call made while ctx is null does work. If CastContext fails, ctx stays null,
     * the router is never fetched, and a later call tries again.
     */
    fun init(app: Context, isTv: Boolean) {
        if (isTv || ctx != null) return
        ctx = runCatching { CastContext.getSharedInstance(app) }
            .onFailure { Log.i(TAG, "Google Cast недоступен: ${it.message}") }.getOrNull()
            ?: return                            // Cast unavailable: work without it
        // Without MediaRouter, device discovery is unavailable.
        router = runCatching { MediaRouter.getInstance(app) }.getOrNull()
        // The listener is registered before the current session is checked, so later session
        // events reach connected or ended.
        ctx?.sessionManager?.addSessionManagerListener(listener, CastSession::class.java)
        // available tracks only whether discovery is possible; ctx is already non-null here.
        _ui.update { it.copy(available = router != null) }
        // Adopts a session already connected at init time without waiting for a listener event.
        ctx?.sessionManager?.currentCastSession?.takeIf { it.isConnected }?.let(::connected)
    }

    /** Cast our stream to the chosen device. The media is
     * remembered and loaded once connected. */
    fun castTo(routeId: String, media: CastDto) {
        // Stored before any early return, so an unknown route id still leaves the media for a
        // later connect.
        pending = media
        val r = router ?: return
        val route = r.routes.firstOrNull { it.id == routeId } ?: return
        // Cleared by connected, ended or onSessionStartFailed.
        _ui.update { it.copy(connecting = true) }
        r.selectRoute(route)
    }

    /** Load the stream. If there is no session yet, the media is loaded
     * from [pending] on connect. */
    fun update(media: CastDto) {
        pending = media
        // With no connection only pending changes; with one, the new media replaces what the
        // receiver plays.
        if (_ui.value.connected) load(media)
    }

    fun togglePause() {
        // Does nothing when there is no session or media client.
        client()?.togglePlayback()
    }

    fun stop() {
        // Cleared so a later connection does not reload the stopped media.
        pending = null
        // End the whole session.
        ctx?.sessionManager?.endCurrentSession(true)
    }

    private fun client(): RemoteMediaClient? =
        ctx?.sessionManager?.currentCastSession?.remoteMediaClient

    private fun load(m: CastDto) {
        // With no session this returns without loading, and pending keeps the media for connected.
        val c = client() ?: return
        val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, m.title)
            putString(MediaMetadata.KEY_SUBTITLE, "LanveRen")
            // Only https logos are attached as artwork.
            m.logo?.takeIf { it.startsWith("https://") }?.let { addImage(WebImage(Uri.parse(it))) }
        }
        // A live item gets STREAM_TYPE_LIVE and anything else gets BUFFERED; the HLS segment
        // format is always ts.
        val info = MediaInfo.Builder(m.url)
            .setStreamType(if (m.live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(m.contentType)
            .setHlsSegmentFormat("ts")
            .setMetadata(meta)
            .build()
        c.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
        // paused is reset here, and mediaCallback corrects it on the next status update.
        _ui.update { it.copy(castingTitle = m.title, paused = false) }
    }

    private fun connected(s: CastSession) {
        // device becomes an empty string when the session reports no device.
        _ui.update { it.copy(connected = true, connecting = false, device = s.castDevice?.friendlyName ?: "") }
        // Registered on every connect, including resumes, so receiver status keeps paused current.
        s.remoteMediaClient?.registerCallback(mediaCallback)
        pending?.let(::load)
    }
    private fun ended() {
        // This is read before the update, because afterwards connected is always false. As a
        // result, onEnded fires only when a connection had been marked.
        val wasConnected = _ui.value.connected
        _ui.update { it.copy(connected = false, connecting = false, device = "", castingTitle = "", paused = false) }
        if (wasConnected) onEnded?.invoke()
    }
    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Uses the current session's client and ignores updates once no session remains.
            val c = client() ?: return
            _ui.update { it.copy(paused = c.isPaused) }
        }
    }
    private val listener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(s: CastSession, id: String) = connected(s)
        override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) = connected(s)
        // Suspension changes no state.
        override fun onSessionSuspended(s: CastSession, reason: Int) {}
        override fun onSessionResumeFailed(s: CastSession, error: Int) = ended()
        override fun onSessionStarting(s: CastSession) {
            _ui.update { it.copy(connecting = true) }
        }
        override fun onSessionStartFailed(s: CastSession, error: Int) {
            // Only connecting is cleared, since a failed start never set connected.
            _ui.update { it.copy(connecting = false) }
        }
        override fun onSessionEnding(s: CastSession) {}
        override fun onSessionResuming(s: CastSession, id: String) {}
        override fun onSessionEnded(s: CastSession, error: Int) = ended()
    }

    /** Called when a connected session has ended. */
    var onEnded: (() -> Unit)? = null
}
