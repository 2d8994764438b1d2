/*
 * Extends the MediaCodec video renderer to discard decoded frames earlier than the first key frame
 * fed to the decoder after each position reset. onPositionReset clears the marker,
 * onQueueInputBuffer records the first key frame's timestamp, and processOutputBuffer skips output
 * that precedes it.
 */
package com.lanveren.tv.player

import android.content.Context
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.nio.ByteBuffer

/** Drops video outputs older than the first key frame queued after each position reset. */
@OptIn(UnstableApi::class)
class CleanStartVideoRenderer(
    context: Context, selector: MediaCodecSelector, joiningMs: Long,
    fallback: Boolean, handler: Handler?, listener: VideoRendererEventListener?,
) : MediaCodecVideoRenderer(context, selector, joiningMs, fallback, handler, listener,
    DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) {

    /**
     * Microsecond timestamp of the first key frame queued since the last reset; C.TIME_UNSET means
     * none yet, which turns the gate off.
     */
    private var firstKeyUs = C.TIME_UNSET

    override fun onPositionReset(positionUs: Long, joining: Boolean) {
        super.onPositionReset(positionUs, joining)
        // Cleared after the superclass reset, so the next queued key frame becomes the new gate.
        firstKeyUs = C.TIME_UNSET
    }

    override fun onQueueInputBuffer(buffer: DecoderInputBuffer) {
        // Only the first key frame sets the marker; later ones leave it alone until the next
        // reset.
        if (firstKeyUs == C.TIME_UNSET && buffer.isKeyFrame) firstKeyUs = buffer.timeUs
        super.onQueueInputBuffer(buffer)
    }

    override fun processOutputBuffer(
        positionUs: Long, elapsedRealtimeUs: Long, codec: MediaCodecAdapter?,
        buffer: ByteBuffer?, bufferIndex: Int, bufferFlags: Int, sampleCount: Int,
        bufferPresentationTimeUs: Long, isDecodeOnlyBuffer: Boolean, isLastBuffer: Boolean,
        format: Format,
    ): Boolean {
        // Example: with firstKeyUs at 5,000,000, a frame at 4,960,000 is skipped, while later
        // frames and the last buffer go to the superclass.
        if (codec != null && firstKeyUs != C.TIME_UNSET &&
            bufferPresentationTimeUs < firstKeyUs && !isLastBuffer
        ) {
            skipOutputBuffer(codec, bufferIndex, bufferPresentationTimeUs)
            // True reports the buffer as fully handled.
            return true
        }
        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex,
            bufferFlags, sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format)
    }
}
