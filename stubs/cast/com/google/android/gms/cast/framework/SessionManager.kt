// Stand-in for Google Cast's sessions (not the real library): selecting a route of the Cast
// category on MediaRouter starts a session, unselecting it ends it; listeners hear both.
package com.google.android.gms.cast.framework

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import java.util.UUID

class SessionManager internal constructor(private val router: MediaRouter, selector: MediaRouteSelector) {
    private val listeners = mutableListOf<Pair<SessionManagerListener<*>, Class<*>>>()
    var currentCastSession: CastSession? = null
        private set

    init {
        router.addCallback(selector, object : MediaRouter.Callback() {
            override fun onRouteSelected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = start(route)
            override fun onRouteUnselected(r: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = end()
        })
    }

    fun <T> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners += listener to type
    }

    /** Unselects the route; with [stopCasting] the receiver stops its media too. */
    fun endCurrentSession(stopCasting: Boolean) {
        if (currentCastSession == null) return
        router.unselect(if (stopCasting) MediaRouter.UNSELECT_REASON_STOPPED else MediaRouter.UNSELECT_REASON_DISCONNECTED)
    }

    /**
     * Each selection starts a new session and each unselection ends it, but onSessionStartFailed
     * and the resume and suspend callbacks are never called; the Cast library also resumes and
     * suspends sessions.
     */
    private fun start(route: MediaRouter.RouteInfo) {
        val s = CastSession(CastDevice(route.name), RemoteMediaClient(route))
        each(s) { onSessionStarting(s) }
        currentCastSession = s
        each(s) { onSessionStarted(s, UUID.randomUUID().toString()) }
    }

    private fun end() {
        val s = currentCastSession ?: return
        each(s) { onSessionEnding(s) }
        currentCastSession = null
        each(s) { onSessionEnded(s, 0) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun each(s: CastSession, call: SessionManagerListener<CastSession>.() -> Unit) =
        listeners.filter { it.second.isInstance(s) }.forEach { (it.first as SessionManagerListener<CastSession>).call() }
}

class CastSession internal constructor(val castDevice: CastDevice, val remoteMediaClient: RemoteMediaClient) {
    /** Connected while its route stays selected. */
    val isConnected get() = remoteMediaClient.route.isSelected
}

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}
