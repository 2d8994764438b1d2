/*
 * Extends the default renderer factory so that the video renderer it builds is a
 * CleanStartVideoRenderer. All other renderers are left as the stock chain makes them.
 */
package com.lanveren.tv.player

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Our video renderer with the first-I-frame gate.
 */
@OptIn(UnstableApi::class)
class BunoRenderersFactory(private val ctx: Context) : DefaultRenderersFactory(ctx) {
    /**
     * The default factory appends its video renderers to out first. Only one slot in that list is
     * then overwritten, so renderer order is kept.
     */
    override fun buildVideoRenderers(
        context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean, eventHandler: Handler, eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long, out: ArrayList<Renderer>,
    ) {
        // Build the stock chain first, then swap our gated renderer in.
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
            enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
        // Only the first MediaCodecVideoRenderer is replaced. If the stock chain added none, the
        // list stays as built.
        val videoIndex = out.indexOfFirst { it is MediaCodecVideoRenderer }
        // The replacement uses the factory's stored ctx and reuses the selector, joining time,
        // fallback flag, handler and listener passed in for the stock renderer.
        if (videoIndex >= 0) out[videoIndex] = CleanStartVideoRenderer(
            ctx, mediaCodecSelector, allowedVideoJoiningTimeMs,
            enableDecoderFallback, eventHandler, eventListener,
        )
    }
}
