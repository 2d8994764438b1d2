/*
 * Shows a full-screen video ad with its own ExoPlayer and overlays an ad badge, a countdown, a buy
 * button and, when the ad allows it, a skip button. The player is built once and kept. A
 * disposable listener ends the ad on natural end or on error, and releases the player when the
 * composable leaves. A 250 ms polling loop copies position and duration into state, and that state
 * drives the countdown and skip texts. Every exit path goes through the finish lambda, so onDone
 * runs at most once.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Ads
import com.lanveren.tv.ui.theme.Buno
import kotlinx.coroutines.delay

/**
 * Full-screen ad. Plays [Ads.url] in its own player; [onDone] fires at most once
 * when the ad ends, errors, stalls, or the user skips.
 */
@OptIn(UnstableApi::class)
@Composable
fun AdBreak(
  ads: Ads,
  isTv: Boolean,
  onDone: () -> Unit,
  onBuy: () -> Unit,
) {
  val context = LocalContext.current
  // Keep the latest onDone without restarting the player; once [finished],
  // further calls to finish are ignored.
  val onDoneState = rememberUpdatedState(onDone)
  var finished by remember { mutableStateOf(false) }
  // Because rememberUpdatedState hands back the same State object, this lambda is created once. It
  // still calls the newest onDone through .value and reads finished when it runs, not when it is
  // created.
  val finish = remember(onDoneState) { { if (!finished) { finished = true; onDoneState.value() } } }

  // The player is created without remember keys, so it lives for the whole composition. A later
  // ads value with a different url does not rebuild it or reload the media.
  val player = remember {
    ExoPlayer.Builder(context).build().apply {
      setMediaItem(MediaItem.fromUri(ads.url))
      playWhenReady = true
      prepare()
    }
  }

  // Countdown length defaults to 15 s until the player reports a real duration.
  val durationMs = remember { mutableLongStateOf(15000L) }
  // The poll loop is the only writer of this value. Worked example for the countdown: with the
  // 15000 ms default and a position of 14001, the badge shows (15000 − 14001 + 999) / 1000 = 1
  // second.
  val positionMs = remember { mutableLongStateOf(0L) }

  // Natural end or a playback error finishes the ad; the player is released on dispose.
  DisposableEffect(player) {
    // Both callbacks go to finish, so an end that follows an error cannot fire onDone a second
    // time.
    val listener = object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) finish()
      }

      override fun onPlayerError(error: PlaybackException) = finish()
    }
    player.addListener(listener)
    // The listener is detached before release, so no callback reaches finish from a player that is
    // being torn down.
    onDispose { player.removeListener(listener); player.release() }
  }

  // Poll position/duration every 250 ms; after more than 80 ticks (~20 s)
  // without playing, give up on the ad.
  LaunchedEffect(player) {
    // This counts consecutive polls without playback. Buffering, pausing and idle all add to it,
    // and any playing tick resets it to zero. After 81 ticks in a row, about 20.25 s, the loop
    // calls finish.
    var stallTicks = 0
    // The loop re-checks finished on every pass, so it stops after any exit path, not only after a
    // stall.
    while (!finished) {
      delay(250)
      positionMs.longValue = player.currentPosition
      val d = player.duration
      // While the length is unknown, Media3 reports a non-positive sentinel. Skipping those values
      // keeps the last good duration or the default.
      if (d > 0) durationMs.longValue = d
      if (player.isPlaying) stallTicks = 0 else stallTicks++
      if (stallTicks > 80) finish()
    }
  }

  val focusRequester = remember { FocusRequester() }
  // runCatching swallows any exception that requestFocus throws. Off TV, no focus is requested at
  // all.
  LaunchedEffect(Unit) { if (isTv) runCatching { focusRequester.requestFocus() } }

  Box(
    Modifier
      .fillMaxSize()
      .background(Color.Black)
      // Consume taps over the video.
      .pointerInput(Unit) { detectTapGestures { /* consume */ } },
  ) {
    // The factory runs once. The built-in controller is hidden and the view is not focusable, so
    // D-pad focus stays on the overlay buttons.
    AndroidView(
      factory = { ctx ->
        PlayerView(ctx).apply {
          useController = false
          this.player = player
          keepScreenOn = true
          resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
          setShutterBackgroundColor(android.graphics.Color.BLACK)
          isFocusable = false
        }
      },
      modifier = Modifier.fillMaxSize(),
    )

    // TOP-LEFT: "AD" badge + live countdown.
    Row(
      Modifier
        .align(Alignment.TopStart)
        .safeDrawingPadding()
        .padding(if (isTv) 32.dp else 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(
        Modifier
          .clip(RoundedCornerShape(8.dp))
          .background(Buno.gold)
          .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The null contentDescription marks the icon as decorative; the uppercase label next to it
        // carries the meaning.
        Icon(Icons.Rounded.Campaign, null, Modifier.size(16.dp), tint = Buno.night)
        Text(
          stringResource(R.string.ad_label).uppercase(),
          color = Buno.night,
          fontSize = 12.sp,
          fontWeight = FontWeight.ExtraBold,
        )
      }
      // Seconds left in the ad, rounded up.
      Text(
        stringResource(R.string.ad_left, ((durationMs.longValue - positionMs.longValue + 999) / 1000).coerceAtLeast(0).toInt()),
        Modifier
          .clip(RoundedCornerShape(8.dp))
          .background(Color(0x99000000))
          .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }

    // BOTTOM-RIGHT: buy premium + skip/skip-in.
    Row(
      Modifier
        .align(Alignment.BottomEnd)
        .safeDrawingPadding()
        .padding(if (isTv) 32.dp else 16.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Buying only calls onBuy. It does not call finish, so the ad keeps playing and onDone stays
      // pending. On TV this button takes the initial focus.
      Button(
        onClick = onBuy,
        modifier = Modifier.focusRequester(focusRequester).heightIn(min = 48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Buno.film),
      ) {
        Icon(Icons.Rounded.Star, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.ad_noads))
      }

      // Skip is offered only for ads that declare a skip delay; it unlocks once
      // that many seconds have played.
      if (ads.skip > 0) {
        // Remaining whole seconds until skip, rounded up. For example, with skip = 5 and a
        // position of 3200 ms, (5000 − 3200 + 999) / 1000 gives 2. At 4001 ms it gives 1. At 5000
        // ms it gives 0, which enables the button.
        val skipIn = ((ads.skip * 1000L - positionMs.longValue + 999) / 1000).coerceAtLeast(0)
        // Skipping goes through the same guarded finish, so a skip that races a natural end still
        // fires onDone once.
        OutlinedButton(
          onClick = { finish() },
          modifier = Modifier.heightIn(min = 48.dp),
          enabled = skipIn == 0L,
          colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color(0xB3000000),
            contentColor = Color.White,
            disabledContainerColor = Color(0x99000000),
            disabledContentColor = Color(0xCCFFFFFF),
          ),
        ) {
          // While locked, the button shows the seconds left; once enabled, it shows the skip label
          // followed by an arrow.
          Text(
            if (skipIn > 0) stringResource(R.string.ad_skip_in, skipIn.toInt())
            else stringResource(R.string.ad_skip) + " " + "›",
            fontWeight = FontWeight.SemiBold,
          )
        }
      }
    }
  }
}
