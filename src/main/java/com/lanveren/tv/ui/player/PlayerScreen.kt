/*
 * Full-screen playback screen that gathers the view model's state, the player's playback state and
 * instance, the cast UI state and the settings, then stacks its layers in a single Box: video, a
 * gesture layer, the central status panel, the controls, the note, typed digits, the channel
 * overlay, the audio sheet and the cast picker. Full-screen handling is set up first. An ad break
 * then returns before anything else is composed, BackHandler included. Remote keys go to the
 * focused root Box. The bottom bar is either SeekBar for archive playback or LiveScrub for
 * catch-up; LiveScrub keeps a pending drag fraction and seeks through scrub.onSeek.
 */
package com.lanveren.tv.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_9
import android.view.KeyEvent.KEYCODE_NUMPAD_0
import android.view.KeyEvent.KEYCODE_NUMPAD_9
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CastConnected
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay30
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lanveren.tv.R
import com.lanveren.tv.cast.CastManager
import com.lanveren.tv.cast.CastRoute
import com.lanveren.tv.cast.CastUi
import com.lanveren.tv.data.local.AppSettings
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.ChannelLogo
import com.lanveren.tv.ui.components.CloseButton
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.detectOverlayTaps
import com.lanveren.tv.ui.home.StreamLimitUi
import com.lanveren.tv.ui.home.StreamStatus
import com.lanveren.tv.ui.home.TvViewModel
import com.lanveren.tv.ui.status.InactivePanel
import com.lanveren.tv.ui.status.StatusScreen
import com.lanveren.tv.ui.status.fmtTime
import com.lanveren.tv.ui.theme.Buno
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The full-screen player: the video with its controls, the status panels, the channel overlay
 * with the guide, the audio and cast pickers and the ad break. [onExpired] leads to the plan.
 */
@Composable
fun PlayerScreen(vm: TvViewModel, onClose: () -> Unit, onExpired: () -> Unit) {
  // Kept as a State object instead of a plain value so PlayerScreenOverlay can read fresh state on
  // its own.
  val stateHolder = vm.state.collectAsStateWithLifecycle()
  val state = stateHolder.value
  val playback by vm.player.state.collectAsStateWithLifecycle()
  val player by vm.player.playerFlow.collectAsStateWithLifecycle()
  val cast by CastManager.ui.collectAsStateWithLifecycle()
  val settings by ServiceLocator.session.settings.collectAsStateWithLifecycle(AppSettings())
  val isTv = remember { ServiceLocator.device.isTv }
  // Null when the context is not an Activity; the full-screen effect then does nothing.
  val activity = LocalContext.current as? Activity
  // A plain MutableState rather than a delegate, so PlayerScreenOverlay can close the list itself.
  val showList = remember { mutableStateOf(false) }
  var controls by remember { mutableStateOf(true) }
  var menu by remember { mutableStateOf<Menu?>(null) }
  var picker by remember { mutableStateOf(false) }
  // Thumbnail under a drag: server time and the bar fraction.
  var peek by remember { mutableStateOf<Pair<Long, Float>?>(null) }
  // Full screen hides the system bars and, off TV, turns the screen to landscape; the landscape
  // setting starts the player in it.
  var full by rememberSaveable { mutableStateOf(isTv) }
  // Switching the setting on forces full screen; switching it off leaves full as it was.
  LaunchedEffect(settings.landscape) { if (settings.landscape) full = true }
  // Keyed on activity and full. When full becomes false, the previous effect is disposed through
  // FullScreenRestore, which receives the controller, isTv and the activity.
  DisposableEffect(activity, full) {
    val a = activity ?: return@DisposableEffect NoActivityDispose
    if (!full) return@DisposableEffect NotFullScreenDispose
    val controller = WindowCompat.getInsetsController(a.window, a.window.decorView)
    // With this behavior a swipe shows the bars for a moment and they hide again.
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.systemBars())
    // Landscape is forced only off TV; the sensor picks which of the two landscape orientations.
    if (!isTv) a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    FullScreenRestore(controller, isTv, a)
  }

  val ads = state.catalog.ads
  // Needs both the ad flag and a catalog with ads; with no ads the flag is ignored and the player
  // shows.
  if (state.ad && ads != null) {
    AdBreak(ads, isTv, onDone = { vm.adDone() }, onBuy = onExpired)
    return
  }

  BackHandler {
    // Back closes the innermost layer first: the channel list, then any menu or picker (both
    // cleared together), and only then the screen.
    when {
      showList.value -> showList.value = false
      menu != null || picker -> { menu = null; picker = false }
      else -> onClose()
    }
  }
  // Once a second the watched time and the archive position are read again.
  val tick by produceState(0) { while (true) { delay(1000); value++ } }
  // Reloaded when the current channel's id changes; with no current channel the previous list
  // stays.
  val guide by produceState(emptyList<Programme>(), state.current?.id) {
    state.current?.let { value = vm.programmes(it) }
  }
  val focus = remember { FocusRequester() }
  // Focus goes to the root Box so that onKey receives remote keys.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
  // Maps both digit rows to 0–9, so KEYCODE_5 and KEYCODE_NUMPAD_5 both give 5, and any other key
  // gives -1. Only KeyDown is handled, so key-up events pass through unconsumed.
  val onKey = { e: KeyEvent ->
    val code = e.key.nativeKeyCode
    val digit = when (code) {
      in KEYCODE_0..KEYCODE_9 -> code - KEYCODE_0
      in KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 -> code - KEYCODE_NUMPAD_0
      else -> -1
    }
    when {
      e.type != KeyEventType.KeyDown -> false
      digit >= 0 -> { vm.digit(digit); true }
      e.key == Key.ChannelUp -> { vm.step(1); true }
      e.key == Key.ChannelDown -> { vm.step(-1); true }
      // OK on the screen itself opens the channel list.
      !showList.value && (e.key == Key.DirectionCenter || e.key == Key.Enter) -> { showList.value = true; true }
      else -> false
    }
  }

  // onKeyEvent sits on the same node that is made focusable, so it receives keys whenever this Box
  // or a child has focus.
  Box(Modifier.fillMaxSize().background(Color.Black).onKeyEvent(onKey).focusRequester(focus).focusable()) {
    // The factory runs once. update attaches a new player only when the instance changes, and
    // onRelease detaches it so the view does not keep the player.
    AndroidView(
      modifier = Modifier.fillMaxSize(),
      factory = { ctx ->
        PlayerView(ctx).apply {
          // The built-in controller is off and the view cannot take focus, which leaves D-pad
          // focus with the Compose controls.
          useController = false
          setPlayer(player)
          isFocusable = false
          keepScreenOn = true
          resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
          setShutterBackgroundColor(android.graphics.Color.BLACK)
        }
      },
      onRelease = { it.setPlayer(null) },
      update = { if (it.player !== player) it.setPlayer(player) },
    )
    // A tap shows or hides the controls; with swipe-zap on, a swipe up or down changes channel.
    Box(
      Modifier
        .fillMaxSize()
        .pointerInput(Unit) { detectTapGestures { controls = !controls } }
        .pointerInput(settings.swipeZap) {
          // The block restarts when swipeZap changes. Off, or on TV, it returns at once and no
          // drag is tracked.
          if (!settings.swipeZap || isTv) return@pointerInput
          var dy = 0f
          // Drag deltas add up over one gesture. An upward swipe of 150px gives dy -150, which
          // passes 120 and calls step(1); a downward swipe calls step(-1). Anything 120px or
          // shorter does nothing.
          detectVerticalDragGestures(onDragEnd = {
            if (abs(dy) > 120f) vm.step(if (dy < 0) 1 else -1)
            dy = 0f
          }) { _, d -> dy += d }
        },
    )

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      // Statuses not listed here (playing, loading and the rest) fall through to the spinner
      // check.
      when (state.status) {
        StreamStatus.ERROR -> StatusScreen(
          Icons.Rounded.ErrorOutline, stringResource(R.string.stream_error),
          stringResource(R.string.e_server), stringResource(R.string.retry),
        ) { vm.retry() }
        StreamStatus.KICKED -> StatusScreen(
          Icons.Rounded.Devices, stringResource(R.string.kicked_title),
          stringResource(R.string.kicked_text), stringResource(R.string.kicked_resume),
        ) { vm.retry() }
        StreamStatus.INACTIVE -> Inactive(vm, onClose, onExpired)
        // LIMIT with a null limit draws nothing in the centre.
        StreamStatus.LIMIT -> state.limit?.let { StreamLimitPanel(it, { l -> vm.kick(l) }, onExpired, onClose) }
        StreamStatus.CASTING -> Casting(cast)
        else -> if (state.status == StreamStatus.LOADING || playback.preparing || playback.reconnecting) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Buno.film)
            Spacer(Modifier.height(12.dp))
            Text(
              stringResource(if (playback.reconnecting) R.string.reconnecting else R.string.loading),
              color = Color.White,
            )
          }
        }
      }
    }

    val ch = state.current
    // A tap on the gesture layer toggles the whole set of controls.
    if (controls) {
      Row(
        Modifier
          .align(Alignment.TopCenter)
          .fillMaxWidth()
          .background(Color(0x99000000))
          .safeDrawingPadding()
          .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Ctl(Icons.Rounded.KeyboardArrowDown, R.string.minimize) { vm.minimize() }
        Row(
          Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          if (ch != null) {
            ChannelLogo(ch.name, ch.logo, Modifier.size(40.dp), 14, ch.logoBg)
            Column(Modifier.weight(1f)) {
              Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${ch.num}  ${ch.name}", Modifier.weight(1f, fill = false), color = Color.White,
                  fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Badge priority: timeshift first, then archive, then live.
                when {
                  state.timeshift -> Badge(stringResource(R.string.timeshift), Buno.violet)
                  state.archive != null -> Badge(stringResource(R.string.from_archive), Buno.gold, Buno.night)
                  else -> Badge(stringResource(R.string.live), Buno.live, dot = true)
                }
              }
              (if (state.timeshift) null else state.archive ?: ch.current(state.now))?.let {
                // The subtitle is hidden during timeshift; otherwise it shows the archive
                // programme, or the channel's programme on air at state.now.
                Text(it.title, color = Buno.mist, maxLines = 1, overflow = TextOverflow.Ellipsis)
              }
            }
          }
        }
        Ctl(Icons.AutoMirrored.Rounded.List, R.string.channel_list) { showList.value = true }
        // The audio button appears only when there are at least two tracks to choose between.
        if (playback.audioTracks.size > 1) Ctl(Icons.Rounded.Audiotrack, R.string.audio_track) { menu = Menu.AUDIO }
        // Cast appears only off TV and only when cast is available.
        if (cast.available && !isTv) {
          Ctl(if (cast.connected) Icons.Rounded.CastConnected else Icons.Rounded.Cast, R.string.cast_tv) { picker = true }
        }
        if (!isTv) {
          Ctl(if (full) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
            if (full) R.string.exit_fullscreen else R.string.fullscreen) { full = !full }
        }
        Ctl(Icons.Rounded.Close, R.string.close_player, onClose)
      }

      // The transport row is shown only while playing or loading; status panels hide it.
      if (state.status == StreamStatus.PLAYING || state.status == StreamStatus.LOADING) {
        Row(
          Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(20.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Ctl(Icons.Rounded.SkipPrevious, R.string.prev_channel) { vm.step(-1) }
          Ctl(Icons.Rounded.Replay30, R.string.seek_back) { vm.back30() }
          Ctl(if (playback.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (playback.playing) R.string.pause else R.string.play) {
            // The toggle reads player.isPlaying at the moment of the click, while the icon follows
            // playback.playing.
            if (player.isPlaying) player.pause() else player.play()
          }
          Ctl(Icons.Rounded.Forward30, R.string.seek_fwd) { vm.fwd30() }
          Ctl(Icons.Rounded.SkipNext, R.string.next_channel) { vm.step(1) }
        }

        Column(
          Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // A null base means the channel has no thumbnails, and no peek is drawn.
          val base = ch?.let { vm.thumbBase(it.id) }
          val pk = peek
          if (ch != null && base != null && pk != null) {
            // Maps the bar fraction to a horizontal bias from -1 to 1: a fraction of 0.25 gives
            // -0.5, and 0.5 centres the peek.
            ThumbPeek(base, ch, pk.first, state.now, isTv, Modifier.align(BiasAlignment.Horizontal(pk.second * 2 - 1)))
          }
          val archive = state.archive
          // An archive without timeshift gets the time-based SeekBar. Otherwise a channel with
          // catch-up gets the LiveScrub over the current programme.
          if (ch != null && archive != null && !state.timeshift) {
            // Read again on every tick or player change. A negative duration, as reported while it
            // is unknown, becomes 0, which SeekBar treats as position 0.
            val (pos, dur) = remember(tick, player) { player.currentPosition to player.duration.coerceAtLeast(0) }
            // The peek converts milliseconds to seconds from the archive start: 90000 ms shows
            // archive.start + 90.
            SeekBar(Seek(pos, dur, { vm.player.seekBy(it) }, { peek = null; player.seekTo(it) },
              { controls = true }, { ms, fr -> peek = archive.start + ms / 1000 to fr }))
          } else if (ch?.catchup != null) {
            // The watched marker is read again each second and whenever the state changes.
            val marker = remember(tick, state) { vm.watchedNow() }
            // The programme holding the marker (start inclusive, stop exclusive) wins; otherwise
            // the channel's programme at now. With neither, no bar is drawn.
            val p = guide.firstOrNull { marker >= it.start && marker < it.stop } ?: ch.current(state.now)
            if (p != null) {
              // ch.catchup.first becomes minT, the earliest time the bar lets the user go back to.
              LiveScrub(Scrub(p, marker, state.now, ch.catchup.first, { peek = null; vm.seekToTime(it) },
                { controls = true }, { t, fr -> peek = t to fr }, preview = base != null), isTv)
            }
          }
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (state.archive != null) {
              Button({ vm.toLive() }, colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
                Text(stringResource(R.string.to_live))
              }
            }
            // TV shows the remote hint; elsewhere the gesture hint shows only with swipe-zap on.
            val hint = if (isTv) R.string.tv_hint else if (settings.swipeZap) R.string.gesture_hint else null
            hint?.let { Text(stringResource(it), color = Buno.mist, fontSize = 13.sp) }
          }
        }
      }
    }

    // note holds a string resource id, resolved here.
    state.note?.let {
      Text(
        stringResource(it), color = Color.White,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp)
          .clip(RoundedCornerShape(12.dp)).background(Color(0xCC000000)).padding(horizontal = 14.dp, vertical = 8.dp),
      )
    }
    // Digits typed so far for channel entry, shown large at the top-right.
    if (state.digits.isNotEmpty()) {
      Text(
        state.digits, color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(top = 72.dp, end = 24.dp),
      )
    }

    // The overlay fades in and out, and PlayerScreenOverlay reads the state holder itself.
    AnimatedVisibility(showList.value, enter = fadeIn(), exit = fadeOut()) { PlayerScreenOverlay(vm, stateHolder, showList) }
    when (menu) {
      // Picking a track selects it and closes the sheet in one step.
      Menu.AUDIO -> Sheet(R.string.audio_track, { menu = null }) {
        playback.audioTracks.forEach { t ->
          FocusCard({ vm.player.selectAudio(t.index); menu = null }, Modifier.fillMaxWidth(), selected = t.selected) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
              // A track without a label is named by its 1-based position: index 0 shows as "… 1".
              Text(t.label.ifEmpty { stringResource(R.string.audio) + " ${t.index + 1}" }, Modifier.weight(1f), color = Buno.snow)
              if (t.selected) Icon(Icons.Rounded.Check, stringResource(R.string.selected), tint = Buno.film)
            }
          }
        }
      }
      null -> {}
    }
    // A pick closes the picker before casting to the chosen route id.
    if (picker) CastPicker(cast.routes, { id -> picker = false; vm.castTo(id) }) { picker = false }
  }
}

/** A round control over the video. */
@Composable
private fun Ctl(icon: ImageVector, label: Int, onClick: () -> Unit) {
  // The translucent round background keeps the icon visible over the video.
  IconButton(onClick, Modifier.clip(CircleShape).background(Color(0x66000000))) {
    Icon(icon, stringResource(label), tint = Color.White)
  }
}

/** Where [marker] lies on [programme]'s bar of [span] seconds (0 = its start). */
internal fun liveScrubPosition(programme: Programme?, span: Float, marker: Long): Float =
  programme?.let { (marker - it.start) / span } ?: 0f

/** The live / timeshift bar over one programme: drag or D-pad back into catch-up, up to now. */
@Composable
private fun LiveScrub(scrub: Scrub, isTv: Boolean) {
  // span uses the programme's own time units. All bar fractions are offsets from p.start divided
  // by span.
  val p = scrub.programme
  val span = (p.stop - p.start).toFloat()
  // first is the lowest reachable fraction (minT, or now if there is none, clamped to at least 0);
  // second is now's fraction, at most 1. For 1000–4600 with now 2800 and minT 400: (−0.17→0, 0.5).
  // rememberUpdatedState lets handlers started once still read fresh bounds.
  val bounds = rememberUpdatedState(
    Triple((((scrub.minT ?: scrub.now) - p.start) / span).coerceAtLeast(0f), ((scrub.now - p.start) / span).coerceAtMost(1f), scrub),
  )
  // Pending fraction while scrubbing; null means the bar follows the marker.
  val drag = remember { mutableStateOf<Float?>(null) }
  // Starts at 1 and never drops below 1, so dividing by the width is always defined.
  val barWidth = remember { mutableIntStateOf(1) }
  // commitJob, lastKey and streak belong to the key handler; liveScrubCommit clears commitJob and
  // drag before it seeks.
  val commitJob = remember { mutableStateOf<Job?>(null) }
  val lastKey = remember { mutableStateOf(0L) }
  val streak = remember { mutableIntStateOf(0) }
  val scope = rememberCoroutineScope()
  val keys = LiveScrubKeyHandler(span, scope, lastKey, streak, bounds, drag, p, commitJob)
  // A drag in progress takes precedence over the watched marker.
  val pos = drag.value ?: liveScrubPosition(p, span, scrub.marker)
  // Each new drag fraction sends a preview time, but only when previews exist.
  LaunchedEffect(drag.value) {
    val fr = drag.value ?: return@LaunchedEffect
    if (scrub.preview) scrub.onPeek(p.start + (fr * span).toLong(), fr)
  }
  val label = stringResource(R.string.seek_bar)
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // The pointer block restarts when span changes, so drags always divide by the current
    // programme's length.
    Box(
      Modifier
        .fillMaxWidth()
        .height(24.dp)
        .onSizeChanged { barWidth.intValue = it.width.coerceAtLeast(1) }
        .onKeyEvent { keys(it) }
        .focusable()
        .pointerInput(span) { awaitEachGesture { liveScrubDrag(barWidth, bounds, drag, span) } }
        .semantics { contentDescription = label },
      contentAlignment = Alignment.CenterStart,
    ) {
      // Three stacked lines: the full track, the part up to now, and the play or drag position.
      Box(Modifier.fillMaxWidth().height(4.dp).background(Buno.line))
      Box(Modifier.fillMaxWidth(bounds.value.second.coerceIn(0f, 1f)).height(4.dp).background(Buno.mist))
      Box(Modifier.fillMaxWidth(pos.coerceIn(0f, 1f)).height(4.dp).background(Buno.film))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Text(fmtTime(p.start), color = Buno.mist, fontSize = 12.sp)
      Spacer(Modifier.weight(1f))
      // The behind-live label appears only when the marker is more than 15 time units behind now.
      if (scrub.now - scrub.marker > 15) {
        Text(stringResource(R.string.behind_live) + " " + behindLabel(scrub.now - scrub.marker), color = Buno.gold, fontSize = 12.sp)
      }
      if (isTv) Text(stringResource(R.string.scrub_hint), color = Buno.mist, fontSize = 12.sp)
      Text(fmtTime(p.stop), color = Buno.mist, fontSize = 12.sp)
    }
  }
}

/** The archive bar: drag to a position; D-pad left / right steps 30 s. */
@Composable
private fun SeekBar(seek: Seek) {
  // Holds the dragged fraction until the drag ends.
  var drag by remember { mutableStateOf<Float?>(null) }
  // With pos 30000 and dur 120000 the thumb sits at 0.25; a dur of 0 puts it at 0.
  val fr = drag ?: if (seek.dur > 0) seek.pos.toFloat() / seek.dur else 0f
  val label = stringResource(R.string.seek_bar)
  // Each change shows the controls and sends a peek in milliseconds. When the drag finishes, it
  // seeks to the dragged point and then clears drag.
  Slider(
    value = fr.coerceIn(0f, 1f),
    onValueChange = { drag = it; seek.onDrag(); seek.onPeek((it * seek.dur).toLong(), it) },
    onValueChangeFinished = { drag?.let { seek.onSeekTo((it * seek.dur).toLong()) }; drag = null },
    modifier = Modifier
      .fillMaxWidth()
      .onPreviewKeyEvent { e ->
        val by = when (e.key) { Key.DirectionLeft -> -30_000L; Key.DirectionRight -> 30_000L; else -> 0L }
        // Left and right are consumed on both key-down and key-up, so the slider never handles
        // them itself, but the 30 s seek runs only on key-down.
        if (by != 0L && e.type == KeyEventType.KeyDown) seek.onSeekBy(by)
        by != 0L
      }
      .semantics { contentDescription = label },
    colors = SliderDefaults.colors(thumbColor = Buno.film, activeTrackColor = Buno.film),
  )
}

/** Subscription inactive: pay (the plan), check again, or close. */
@Composable
private fun Inactive(vm: TvViewModel, onClose: () -> Unit, onExpired: () -> Unit) {
  // checking and notYet are handed to checkActiveProfile, which updates them while the panel
  // shows.
  val checking = remember { mutableStateOf(false) }
  val notYet = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Loaded once; any failure or missing profile leaves it null.
  val renew by produceState<String?>(null) {
    value = runCatching { ServiceLocator.profile.profile()?.renewUrl }.getOrNull()
  }
  // Until a renew link is known, nothing is drawn.
  renew?.let {
    InactivePanel(it, checking.value, notYet.value, onCheck = {
      scope.launch { checkActiveProfile(vm, checking, notYet) }
    }, onClose = onClose, onPay = onExpired)
  }
}

/** Too many streams: the account's other streams, each with its stop, and the upgrade. */
@Composable
private fun StreamLimitPanel(limit: StreamLimitUi, onKick: (String) -> Unit, onUpgrade: () -> Unit, onClose: () -> Unit) {
  // The card is capped at 560dp wide.
  Column(
    Modifier.widthIn(max = 560.dp).clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(28.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(stringResource(R.string.streams_title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = Buno.snow)
      CloseButton(onClose)
    }
    Text(stringResource(R.string.streams_text), color = Buno.mist)
    // This device's own stream gets a label instead of a stop button; every other stream's stop
    // sends its lease.
    limit.active.forEach { s ->
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
          Text(s.device, color = Buno.snow)
          Text(s.channel, color = Buno.haze)
        }
        if (s.`this`) Text(stringResource(R.string.this_device), color = Buno.gold)
        else OutlinedButton({ onKick(s.lease) }) { Text(stringResource(R.string.limit_stop)) }
      }
    }
    // Upgrade is offered only when the limit allows it.
    if (limit.canUpgrade) {
      Button(onUpgrade, colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
        Text(stringResource(R.string.limit_upgrade))
      }
    }
  }
}

/** Playing on a cast device: its name and title, pause / play and stop. */
@Composable
private fun Casting(cast: CastUi) {
  // Play and pause follow the cast device's paused flag, not the local player.
  Column(
    Modifier.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(28.dp),
    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Icon(Icons.Rounded.CastConnected, null, Modifier.size(48.dp), tint = Buno.film)
    Text(stringResource(R.string.casting_title), style = MaterialTheme.typography.headlineSmall, color = Buno.snow)
    Text(cast.device, color = Buno.mist)
    Text(cast.castingTitle, color = Buno.haze)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Button({ CastManager.togglePause() }, colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
        Text(stringResource(if (cast.paused) R.string.play else R.string.pause))
      }
      OutlinedButton({ CastManager.stop() }) { Text(stringResource(R.string.cast_stop)) }
    }
  }
}

/** The cast devices found while the picker is open. */
@Composable
private fun CastPicker(routes: List<CastRoute>, onPick: (String) -> Unit, onClose: () -> Unit) {
  // Discovery starts when the picker appears; CastDiscoveryDisposable runs when it leaves.
  DisposableEffect(Unit) {
    CastManager.startDiscovery()
    CastDiscoveryDisposable()
  }
  Sheet(R.string.cast_pick, onClose) {
    // With no routes, only the empty message is shown.
    if (routes.isEmpty()) Text(stringResource(R.string.cast_none), color = Buno.haze)
    routes.forEach { r ->
      FocusCard({ onPick(r.id) }, Modifier.fillMaxWidth()) {
        Text(r.name, Modifier.padding(14.dp), color = Buno.snow)
      }
    }
  }
}

/** A small panel over the player; a tap beside it closes it. */
@Composable
private fun Sheet(title: Int, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
  // Uses the same backdrop tap handling as the channel overlay; the panel runs its own
  // detectOverlayTaps.
  Box(
    Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { ChannelOverlayTapCloser(onClose)(this) },
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier.widthIn(max = 420.dp).clip(RoundedCornerShape(24.dp)).background(Buno.panel)
        .pointerInput(Unit) { detectOverlayTaps() }.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(stringResource(title), style = MaterialTheme.typography.titleLarge, color = Buno.snow)
      content()
    }
  }
}
