// Stand-in for the app's backend (not the real service): the media StubServer serves itself,
// generated per request (WAV tones as streams, PNG logos and thumbnails, small HTML pages).
package com.lanveren.tv.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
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
