// Stand-in for Google Cast's media classes (not the real library): only what the app's cast/ calls.
package com.google.android.gms.cast

import android.os.Bundle
import com.google.android.gms.common.images.WebImage

/**
 * Imitates Cast's media classes: builders fill MediaInfo with content details and metadata, and
 * MediaLoadRequestData wraps it with autoplay, true by default.
 */
object CastMediaControlIntent {
    /** The MediaRouter control category of devices that run [applicationId]. */
    @JvmStatic fun categoryForCast(applicationId: String) = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}

class CastDevice internal constructor(val friendlyName: String)

class MediaMetadata(val mediaType: Int) {
    /** Sent to the receiver as the item's metadata. */
    internal val bundle = Bundle()
    val images = mutableListOf<WebImage>()

    fun putString(key: String, value: String) = bundle.putString(key, value)
    fun addImage(image: WebImage) { images += image }

    companion object {
        const val MEDIA_TYPE_MOVIE = 1
        /**
         * These keys are short plain strings here, unlike the real library, whose keys carry a
         * long namespaced prefix.
         */
        const val KEY_TITLE = "title"
        const val KEY_SUBTITLE = "subtitle"
    }
}

class MediaInfo private constructor(
    val contentId: String, val streamType: Int, val contentType: String?,
    val hlsSegmentFormat: String?, val metadata: MediaMetadata?,
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var hlsSegmentFormat: String? = null
        private var metadata: MediaMetadata? = null
        fun setStreamType(type: Int) = apply { streamType = type }
        fun setContentType(type: String) = apply { contentType = type }
        fun setHlsSegmentFormat(format: String) = apply { hlsSegmentFormat = format }
        fun setMetadata(meta: MediaMetadata) = apply { metadata = meta }
        fun build() = MediaInfo(contentId, streamType, contentType, hlsSegmentFormat, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val autoplay: Boolean) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var autoplay = true
        fun setMediaInfo(info: MediaInfo) = apply { mediaInfo = info }
        fun setAutoplay(play: Boolean) = apply { autoplay = play }
        fun build() = MediaLoadRequestData(mediaInfo, autoplay)
    }
}
