// Stand-in Cast device (not a real receiver, no part of the real library): a MediaRouteProvider
// publishing one route, "Living Room TV", in the app's Cast category. Its route controller is the
// receiver: it plays what is loaded, pauses and resumes, and answers with the item status.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaMetadata

/**
 * The controller only keeps state: ACTION_PLAY stores the intent's URI and metadata title and
 * unpauses, while pause and resume just set paused or report an error when nothing is loaded. Each
 * success answers with a status holding only the playback state. Only a stopped unselect clears
 * the item.
 */
internal class StandInDevice(context: Context, category: String) : MediaRouteProvider(context) {
    var url: Uri? = null; private set
    var title: String? = null; private set
    var paused = false; private set

    init {
        val route = MediaRouteDescriptor.Builder(ROUTE, "Living Room TV")
            .setDescription("Stand-in Cast device")
            .addControlFilter(IntentFilter().apply { addCategory(category) })
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .setEnabled(true)
            .build()
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(route).build()
    }

    override fun onCreateRouteController(routeId: String): RouteController? = if (routeId == ROUTE) Receiver() else null

    private inner class Receiver : RouteController() {
        override fun onUnselect(reason: Int) {
            if (reason == MediaRouter.UNSELECT_REASON_STOPPED) { url = null; title = null; paused = false }
        }

        override fun onControlRequest(intent: Intent, callback: MediaRouter.ControlRequestCallback?): Boolean {
            when (intent.action) {
                MediaControlIntent.ACTION_PLAY -> {
                    url = intent.data
                    title = intent.getBundleExtra(MediaControlIntent.EXTRA_ITEM_METADATA)?.getString(MediaMetadata.KEY_TITLE)
                    paused = false
                }
                MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME -> {
                    if (url == null) { callback?.onError("nothing loaded", null); return true }
                    paused = intent.action == MediaControlIntent.ACTION_PAUSE
                }
                else -> return false
            }
            val state = if (paused) MediaItemStatus.PLAYBACK_STATE_PAUSED else MediaItemStatus.PLAYBACK_STATE_PLAYING
            callback?.onResult(Bundle().apply {
                putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, MediaItemStatus.Builder(state).build().asBundle())
            })
            return true
        }
    }

    private companion object { const val ROUTE = "living-room-tv" }
}
