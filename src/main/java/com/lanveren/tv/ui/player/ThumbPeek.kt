package com.lanveren.tv.ui.player

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.lanveren.tv.R
import com.lanveren.tv.core.YEREVAN
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.ui.components.ChannelLogo
import com.lanveren.tv.ui.theme.Buno
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** Thumbnail grid step in seconds. */
private const val THUMB_STEP = 10L

/** max 1 server read / 90 ms while scrubbing. */
private const val THUMB_THROTTLE_MS = 90L
private val PRELOAD = longArrayOf(1, -1, 2, -2, 3) // step offsets, scrub direction first

fun behindLabel(sec: Long): String {
    // Negative gaps clamp to zero, giving "−00:00". Examples: 65 gives "−01:05" and 3725 gives
    // "−1:02:05". Hours are unpadded; minutes and seconds always take two digits.
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val ss = s % 60
    return if (h > 0) "\u2212%d:%02d:%02d".format(h, m, ss) else "\u2212%02d:%02d".format(m, ss)
}

/**
 * Catch-up preview card shown while scrubbing: a server thumbnail at 10 s steps
 * (reads throttled to one per 90 ms), preloading of adjacent frames in the scrub
 * direction, and a channel-logo fallback.
 */
@Composable
fun ThumbPeek(
    base: String?,
    channel: Channel,
    thumbSec: Long,
    liveSec: Long,
    isTv: Boolean,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Floors to the 10 s grid, so 3607 and 3600 both give 3600. Kotlin's % keeps the sign of
    // thumbSec, so a negative value rounds toward zero instead: -15 gives -10.
    val step = thumbSec - thumbSec % THUMB_STEP // floored to the 10 s grid
    // Throttle: scrub steps coalesce to at most one server read per 90 ms.
    val load = remember { mutableStateOf<Long?>(null) }
    val lastLoadAt = remember { mutableLongStateOf(0L) }
    // Scrub direction: +1/-1 step units.
    val dir = remember { mutableLongStateOf(-1L) }
    LaunchedEffect(step, base) {
        val prev = load.value
        // Direction changes only when a different step follows a loaded one. Before any move it
        // stays at its initial -1, so early preloads run backwards first.
        if (prev != null && step != prev) dir.longValue = if (step > prev) 1L else -1L
        // On the first run lastLoadAt is 0, so remain is negative and the first frame loads at
        // once. Each new step restarts this effect, which cancels a pending delay, so only the
        // last step inside a 90 ms window reaches load.
        val remain = (lastLoadAt.longValue + THUMB_THROTTLE_MS) - SystemClock.uptimeMillis()
        if (remain > 0L) delay(remain) // throttle mid-scrub reads
        lastLoadAt.longValue = SystemClock.uptimeMillis()
        load.value = step
    }
    // Stays null until the throttled effect has run once, or whenever base is null. A null url
    // keeps the spinner fallback up until a first frame exists.
    val url = base?.let { if (load.value != null) "$it?t=${load.value}" else null }
    // Last successfully loaded URL: kept on screen while the next frame loads
    // and after a failed read.
    val shown = remember { mutableStateOf<String?>(null) }
    val missing = remember { mutableStateOf(false) } // last read failed
    // Adjacent-frame preload: once a frame is shown, fetch the neighbouring steps
    // in the scrub direction so Coil's cache is warm; results are discarded.
    LaunchedEffect(shown.value) {
        // Preloads centre on the latest loaded step, not on the frame in shown. By the time this
        // runs, load may already have moved ahead of shown.
        val s = load.value ?: return@LaunchedEffect
        if (base == null || shown.value == null) return@LaunchedEffect
        delay(60) // let the visible frame settle first
        for (d in PRELOAD) {
            // Offsets are signed by the scrub direction, so the first preload lies ahead of the
            // scrub. Example: with s = 3600 and dir = 1 the preloads are 3610, 3590, 3620, 3580,
            // 3630. With dir = -1 they are 3590, 3610, 3580, 3620, 3570.
            val preloadSec = s + d * dir.longValue * THUMB_STEP
            Coil.imageLoader(ctx).execute(ImageRequest.Builder(ctx).data("$base?t=$preloadSec").build())
        }
    }
    val shape = RoundedCornerShape(if (isTv) 18.dp else 14.dp)
    Column(
        modifier = modifier
            .width(if (isTv) 300.dp else 208.dp)
            .clip(shape)
            .background(Color(0xE6101018))
            .border(1.dp, Color.White.copy(alpha = 0.18f), shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Channel logo with a spinner while loading, or a "no thumbnail" note.
            @Composable
            fun Fallback(loading: Boolean) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ChannelLogo(
                        name = channel.name, logo = channel.logo, bg = channel.logoBg,
                        modifier = Modifier.size(if (isTv) 52.dp else 40.dp).clip(RoundedCornerShape(10.dp)),
                        initialsSize = 14,
                    )
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(top = 6.dp).size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.thumb_none),
                            color = Color.White.copy(alpha = 0.65f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
            // The last good frame is drawn underneath, and the new request is layered on top of
            // it. While that request loads or fails, the old frame stays visible instead of a
            // blank box.
            if (shown.value != null) {
                AsyncImage(
                    model = ImageRequest.Builder(ctx).data(shown.value).build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            if (url == null) {
                if (shown.value == null) Fallback(true)
            } else {
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(ctx).data(url).crossfade(140).build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                ) {
                    when (painter.state) {
                        is AsyncImagePainter.State.Success -> {
                            SubcomposeAsyncImageContent()
                            // Keyed on url so the state writes happen once per loaded frame, not
                            // on every recomposition of the success branch.
                            LaunchedEffect(url) { shown.value = url; missing.value = false }
                        }
                        is AsyncImagePainter.State.Error -> {
                            // Keep the last shown frame; the logo appears only until a
                            // first frame has loaded.
                            LaunchedEffect(url) { missing.value = true }
                            if (shown.value == null) Fallback(false)
                        }
                        else -> if (shown.value == null) Fallback(true)
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.catchup_badge),
                color = Color.Black,
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .background(Buno.gold)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
            Text(
                text = DateTimeFormatter.ofPattern("HH:mm:ss")
                    .format(Instant.ofEpochSecond(thumbSec).atZone(YEREVAN)),
                color = Color.White,
                fontSize = if (isTv) 15.sp else 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Time behind live, or "no thumbnail" when the last read failed after a
            // frame had been shown.
            Text(
                text = if (missing.value && shown.value != null) stringResource(R.string.thumb_none)
                       else behindLabel(liveSec - thumbSec),
                color = if (missing.value && shown.value != null) Color.White.copy(alpha = 0.6f) else Buno.gold,
                fontSize = if (isTv) 15.sp else 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
