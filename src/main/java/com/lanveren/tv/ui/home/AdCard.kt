/*
 * Shows a tappable promo card that loops an ad video next to a short text block and a
 * call-to-action pill. AdCard picks a side-by-side layout when isTv is true and a stacked one
 * otherwise, and both layouts reuse one media slot. AdLoop builds an ExoPlayer for the url, reads
 * the video through AdCache, draws it into a TextureView and releases the player when the card
 * leaves composition or the url changes.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import android.view.TextureView

import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Ads
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.theme.Buno

/**
 * Ad card: plays the ad video muted and looping, beside (TV) or above (phone) the
 * text block. Tap → onPlans.
 */
@Composable
fun AdCard(ads: Ads, isTv: Boolean, padding: Dp, onPlans: () -> Unit) {
    FocusCard(
        onClick = onPlans,
        modifier = Modifier.padding(horizontal = padding).fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        containerColor = Buno.panel2,
    ) {
        // Both layouts share this slot, so the video is always clipped to 16dp corners, drawn on
        // black and kept at 16:9. Only the width differs: on TV it is a fixed 420dp, which gives
        // 420 × 9 / 16 = 236.25dp of height.
        val media: @Composable (Modifier) -> Unit = { m ->
            AdLoop(ads.url, m.clip(RoundedCornerShape(16.dp)).background(Color.Black).aspectRatio(16f / 9f))
        }
        if (isTv) {
            Row(Modifier.padding(14.dp), Arrangement.spacedBy(20.dp), Alignment.CenterVertically) {
                media(Modifier.width(420.dp))
                // The weight lets the text take all of the row width left after the 420dp video
                // and the 20dp gap.
                CopyBlock(Modifier.weight(1f))
            }
        } else {
            Column(Modifier.padding(12.dp), Arrangement.spacedBy(12.dp)) {
                media(Modifier.fillMaxWidth())
                CopyBlock(Modifier.padding(horizontal = 4.dp, vertical = 2.dp))
            }
        }
    }
}

/** The card's text: title, line and the ad-free call to action. */
@Composable
private fun CopyBlock(modifier: Modifier) {
    Column(modifier, Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.ad_card_title), color = Buno.snow, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.ad_card_text), color = Buno.mist, style = MaterialTheme.typography.bodyMedium)
        Text(
            stringResource(R.string.ad_card_btn),
            color = Buno.night,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(50)).background(Buno.gold).padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}

/** Muted looping ad player reading through AdCache (a caching data source). */
@Composable
private fun AdLoop(url: String, modifier: Modifier) {
    // Because nothing is emitted here, the media slot takes no space at all in previews.
    if (LocalInspectionMode.current) return   // no ExoPlayer in previews
    // The player and the data sources hold the application context rather than the activity
    // context.
    val ctx = LocalContext.current.applicationContext
    // Keyed on url, so recompositions reuse one player, while a new url builds a fresh player.
    val player = remember(url) {
        // Reads are served from the cache when possible, and DefaultDataSource fetches from
        // upstream on a miss.
        val ds = CacheDataSource.Factory()
            .setCache(AdCache[ctx]).setUpstreamDataSourceFactory(DefaultDataSource.Factory(ctx))
        ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(ds)).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ALL
            // Playback starts on its own once prepare() has buffered enough.
            playWhenReady = true
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            prepare()
        }
    }
    // Keyed on the same player object, so a url change disposes of this effect and releases the
    // old player before the new one takes over.
    DisposableEffect(player) { onDispose { player.release() } }
    // Keyed on the player, so a new ad's player gets a view and surface of its own.
    key(player) {
        AndroidView(
            factory = { TextureView(it).also { tv -> player.setVideoTextureView(tv) } },
            modifier = modifier,
        )
    }
}
