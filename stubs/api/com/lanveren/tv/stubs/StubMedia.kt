// Stand-in for the app's backend (not the real service): the media StubServer serves itself,
// generated per request (WAV tones as streams, Matroska for channels with several audio tracks,
// PNG logos and thumbnails, small HTML pages).
package com.lanveren.tv.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/** A mono 16-bit 8 kHz WAV holding a sine tone. */
fun wav(freq: Double, seconds: Int): ByteArray {
    val rate = 8000
    val n = rate * seconds * 2
    val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
    b.putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(n)
    for (i in 0 until n / 2) b.putShort((6000 * sin(2 * PI * freq * i / rate)).toInt().toShort())
    return b.array()
}

/**
 * A Matroska file with one mono 16-bit 8 kHz PCM tone track per language of [langs] (ISO 639-1),
 * each named in its own language and a fifth above the one before; the first is the default.
 * One cluster a second, with cues, so it seeks like the WAV.
 */
fun mka(freq: Double, seconds: Int, langs: List<String>): ByteArray {
    val rate = 8000
    val tracks = langs.mapIndexed { i, tag ->
        val lang = Locale.forLanguageTag(tag)
        el(0xAE, uint(0xD7, i + 1L), uint(0x73C5, i + 1L), uint(0x83, 2), uint(0x88, if (i == 0) 1 else 0),
            str(0x86, "A_PCM/INT/LIT"), str(0x22B59C, lang.isO3Language), str(0x536E, lang.getDisplayLanguage(lang)),
            el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(rate.toDouble()).array()), uint(0x9F, 1), uint(0x6264, 16)))
    }
    val clusters = (0 until seconds).map { s ->
        val blocks = langs.indices.map { t ->
            val b = ByteBuffer.allocate(4 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
            // track number, timecode 0 in the cluster, keyframe
            b.put((0x80 or t + 1).toByte()).put(0).put(0).put(0x80.toByte())
            for (i in s * rate until (s + 1) * rate) b.putShort((6000 * sin(2 * PI * freq * 1.5.pow(t) * i / rate)).toInt().toShort())
            el(0xA3, b.array())
        }
        el(0x1F43B675, uint(0xE7, s * 1000L), *blocks.toTypedArray())
    }
    val head = el(0x1549A966, uint(0x2AD7B1, 1_000_000), el(0x4489, ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array())) +
        el(0x1654AE6B, *tracks.toTypedArray())
    // Cluster positions count from the segment's data; sizes are fixed, so the cues' size is known first.
    fun cues(first: Long) = el(0x1C53BB6B, *clusters.indices.map { s ->
        val at = first + clusters.take(s).sumOf { it.size }
        el(0xBB, uint(0xB3, s * 1000L), el(0xB7, uint(0xF7, 1), uint(0xF1, at)))
    }.toTypedArray())
    val cues = cues(head.size + cues(0).size.toLong())
    return el(0x1A45DFA3, str(0x4282, "matroska")) + el(0x18538067, head, cues, *clusters.toTypedArray())
}

/** An EBML element: its id, its size in eight bytes, then [body]. */
private fun el(id: Int, vararg body: ByteArray): ByteArray {
    val data = body.fold(ByteArray(0), ByteArray::plus)
    val idBytes = ByteBuffer.allocate(4).putInt(id).array().dropWhile { it == 0.toByte() }.toByteArray()
    return idBytes + ByteBuffer.allocate(8).putLong(data.size.toLong() or (1L shl 56)).array() + data
}

private fun uint(id: Int, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())

private fun str(id: Int, s: String) = el(id, s.toByteArray())

/** A PNG filled with [bg] and a white bar [mark] (0..1) of its width long. */
fun png(w: Int, h: Int, bg: String, mark: Double): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.decode(bg); g.fillRect(0, 0, w, h)
    g.color = Color.WHITE; g.fillRect(0, h * 3 / 4, (w * mark).toInt().coerceAtLeast(2), h / 10)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun bytes(type: String, data: ByteArray): MockResponse =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))

fun page(title: String, text: String, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1><p>$text</p>")
