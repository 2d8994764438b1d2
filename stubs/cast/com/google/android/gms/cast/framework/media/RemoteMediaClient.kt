// Stand-in for Google Cast's RemoteMediaClient and media options (not the real library): sends
// MediaRouter remote playback requests to the session's route and reports the receiver's status.
package com.google.android.gms.cast.framework.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaLoadRequestData

/**
 * Unlike the Cast library's client, load returns nothing and, with autoplay off, sends a play
 * request and then a pause instead of one load request. isPaused changes only when a request's
 * result carries an item status.
 */
class RemoteMediaClient internal constructor(internal val route: MediaRouter.RouteInfo) {
    private val callbacks = mutableListOf<Callback>()
    var isPaused = false
        private set

    abstract class Callback {
        open fun onStatusUpdated() {}
    }

    fun registerCallback(callback: Callback) { callbacks += callback }

    fun load(request: MediaLoadRequestData) {
        val info = request.mediaInfo ?: return
        send(Intent(MediaControlIntent.ACTION_PLAY)
            .setDataAndType(Uri.parse(info.contentId), info.contentType)
            .putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, info.metadata?.bundle))
        if (!request.autoplay) send(Intent(MediaControlIntent.ACTION_PAUSE))
    }

    fun togglePlayback() = send(Intent(if (isPaused) MediaControlIntent.ACTION_RESUME else MediaControlIntent.ACTION_PAUSE))

    private fun send(intent: Intent) = route.sendControlRequest(intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK),
        object : MediaRouter.ControlRequestCallback() {
            override fun onResult(data: Bundle?) {
                val status = data?.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)?.let(MediaItemStatus::fromBundle) ?: return
                isPaused = status.playbackState == MediaItemStatus.PLAYBACK_STATE_PAUSED
                callbacks.forEach { it.onStatusUpdated() }
            }
        })
}

class CastMediaOptions private constructor(val notificationOptions: NotificationOptions?) {
    class Builder {
        private var notificationOptions: NotificationOptions? = null
        fun setNotificationOptions(options: NotificationOptions) = apply { notificationOptions = options }
        fun build() = CastMediaOptions(notificationOptions)
    }
}

class NotificationOptions private constructor(val targetActivityClassName: String?) {
    class Builder {
        private var targetActivityClassName: String? = null
        fun setTargetActivityClassName(name: String) = apply { targetActivityClassName = name }
        fun build() = NotificationOptions(targetActivityClassName)
    }
}
