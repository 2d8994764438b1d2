/*
 * Hosts the signed-in app shell, choosing between a fullscreen player and a tabbed layout, keeping
 * playback in step with the app lifecycle, and floating a draggable mini-player over the tabs.
 * Main reads TvViewModel state. While the player is open and not minimised it shows only
 * PlayerScreen. Otherwise it renders the selected tab inside a side rail (on TV or wide screens)
 * or inside a phone Scaffold with a bottom bar. The same tab State object is handed to the rail
 * items and the bottom bar. MiniPlayer turns taps and drags into expand or close calls on the view
 * model, and FitLabel shrinks a one-line label until it fits.
 */
package com.lanveren.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.LogoMark
import com.lanveren.tv.ui.home.ChannelsScreen
import com.lanveren.tv.ui.home.HomeScreen
import com.lanveren.tv.ui.home.TvViewModel
import com.lanveren.tv.ui.player.PlayerScreen
import com.lanveren.tv.ui.profile.ProfileScreen
import com.lanveren.tv.ui.profile.Section
import com.lanveren.tv.ui.settings.SettingsScreen
import com.lanveren.tv.ui.theme.Buno
import kotlin.math.abs

@Composable
internal fun Main(onLogout: () -> Unit, onLang: (String) -> Unit) {
    val vm: TvViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    // Saved across activity recreation, so a rotation keeps the selected tab; the State holder
    // itself, not just its value, is passed to TabFocusContent and NavigationBarContent.
    val tabState = rememberSaveable { mutableStateOf(Tab.HOME) }
    var tab by tabState
    // True means the full player covers the app; when mini is set, an open player shows as the
    // floating mini-player instead.
    val overlay = state.playerOpen && !state.mini
    // Back only returns to HOME from another tab; on HOME, or while the full player shows, this
    // handler is disabled and back falls through to outer handlers.
    BackHandler(enabled = tab != Tab.HOME && !overlay) { tab = Tab.HOME }

    // Background: pause the engine, remembering whether it was playing, and
    // mark the app as not in the foreground. Foreground: resume only what was
    // playing — an archive continues, a live channel jumps to the live edge.
    // The flag resets per background so it never outlives one resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-registers the observer and starts with a
    // fresh wasPlaying flag.
    DisposableEffect(lifecycleOwner) {
        var wasPlaying = false
        val obs = LifecycleEventObserver { _, event ->
            val p = vm.player.player
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Recorded before pause(), because pausing clears playWhenReady and every
                    // resume would then look as if nothing had been playing.
                    wasPlaying = p.playWhenReady
                    p.pause()
                    vm.foreground = false
                }
                Lifecycle.Event.ON_START -> vm.foreground = true
                else -> {}
            }
            // Runs after the when, so foreground is already true when playback restarts; the
            // archive check reads state at resume time, not at the moment the app stopped.
            if (event == Lifecycle.Event.ON_START && wasPlaying) {
                wasPlaying = false
                if (vm.state.value.archive != null) {
                    p.play()
                } else {
                    vm.player.toLive()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    if (overlay) {
        // An expired session closes the player and lands on the PLAN tab.
        PlayerScreen(vm, onClose = { vm.closePlayer() }, onExpired = {
            vm.closePlayer(); tab = Tab.PLAN
        })
        // Early return: no tab layout is composed while the full player shows; the tab survives in
        // tabState and reappears on close.
        return
    }

    // Written during layout below and read by drawContent, so HomeScreen draws its own logo only
    // when the rail, which has a LogoMark, is absent.
    val rail = remember { mutableStateOf(false) }

    // Screen of the selected tab, hosted by either the rail layout or the
    // phone Scaffold.
    val drawContent: @Composable () -> Unit = {
        when (tab) {
            Tab.HOME -> HomeScreen(
                vm,
                onChannels = { tab = Tab.CHANNELS },
                onProfile = { tab = Tab.PLAN },
                logo = !rail.value,
            )
            Tab.CHANNELS -> ChannelsScreen(vm)
            Tab.PLAN -> ProfileScreen(onLogout, Section.PLAN)
            Tab.ACCESS -> ProfileScreen(onLogout, Section.ACCESS)
            Tab.SETTINGS -> SettingsScreen(onLang)
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val isTv = ServiceLocator.device.isTv
        // TV devices always get the rail; other devices get it once the width reaches 840dp, e.g.
        // a 900dp-wide tablet uses the rail while a 400dp phone gets the bottom bar.
        rail.value = isTv || maxWidth >= 840.dp
        if (rail.value) {
            Row(Modifier.fillMaxSize().safeDrawingPadding()) {
                Column(
                    Modifier
                        .width(100.dp)
                        .fillMaxHeight()
                        .background(Buno.panel)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    LogoMark(40.dp)
                    Spacer(Modifier.height(10.dp))
                    // One rail item per Tab entry in declaration order; clicking an item sets tab
                    // directly, and the selected item gets the panel2 background.
                    Tab.entries.forEach { t ->
                        val selected = t == tab
                        val shape = RoundedCornerShape(18.dp)
                        FocusCard(
                            onClick = { tab = t },
                            shape = shape,
                            selected = selected,
                            containerColor = if (t == tab) Buno.panel2 else Color.Transparent,
                            content = { focused -> TabFocusContent(t, tabState).Content(this, focused) },
                        )
                    }
                }
                // weight(1f) gives the tab content all the width left after the fixed 100dp rail.
                Box(Modifier.weight(1f)) {
                    drawContent()
                }
            }
        } else {
            // The mini-player sits inside the Scaffold content so it stays above the bottom bar,
            // and the content is padded by the card height, e.g. 126dp on a 400dp-wide screen.
            Scaffold(
                bottomBar = { NavigationBarContent(tabState).Content() },
                containerColor = Buno.night,
                content = { inner ->
                    Box(Modifier.fillMaxSize().padding(inner)) {
                        // Keep the content clear of the floating mini-player.
                        Box(Modifier.padding(bottom = if (state.playerOpen) miniHeightFor(this@BoxWithConstraints.maxWidth) else 0.dp)) {
                            drawContent()
                        }
                        if (state.playerOpen) {
                            MiniPlayer(vm, this@BoxWithConstraints.maxWidth, Modifier.align(Alignment.BottomEnd).padding(16.dp))
                        }
                    }
                },
            )
        }
        // Rail layout: the mini-player floats bottom-end over the whole app.
        if (rail.value && state.playerOpen) {
            // Drawn after the Row so it sits on top of both rail and content; safeDrawingPadding
            // keeps it clear of system bars.
            MiniPlayer(
                vm,
                maxWidth,
                Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(16.dp),
            )
        }
    }
}

/** Mini-player card width: 56% of the available width, at most 300dp. */
private fun miniWidthFor(screen: Dp): Dp =
    (screen * 0.56f).coerceAtMost(300.dp)

/**
 * 16:9 height of the card: 400dp available gives 224dp × 126dp, while 600dp hits the 300dp width
 * cap and gives 168.75dp.
 */
private fun miniHeightFor(screen: Dp): Dp = miniWidthFor(screen) * 9f / 16f

/** Draggable 16:9 mini-player. A tap or a swipe up expands it to fullscreen;
 *  dragging it sideways or down closes the player. Width follows the
 *  available width (see [miniWidthFor]). */
@Composable
private fun MiniPlayer(vm: TvViewModel, availWidth: Dp, modifier: Modifier) {
    val state by vm.state.collectAsStateWithLifecycle()
    val player by vm.player.playerFlow.collectAsStateWithLifecycle()

    // Both sizes come from availWidth, the same width Main uses when padding the content above the
    // card.
    val w = miniWidthFor(availWidth); val h = miniHeightFor(availWidth)
    // Drag offsets in pixels, applied only through graphicsLayer so dragging moves the drawing
    // without a relayout; both go back to 0 when a drag ends or is cancelled.
    var offX by remember { mutableStateOf(0f) }
    var offY by remember { mutableStateOf(0f) }
    Box(
        modifier = modifier
            .size(w, h)
            .graphicsLayer {
                translationX = offX; translationY = offY
                // Fades with sideways drag: 300px gives alpha 0.5, and from 360px on it stays at
                // 0.4.
                alpha = 1f - (abs(offX) / 600f).coerceIn(0f, 0.6f)
                // Grows only when dragged up: offY −100 already gives the 1.25 cap, while downward
                // drags keep scale 1.
                val s = 1f + (-offY / 400f).coerceIn(0f, 0.25f)
                scaleX = s; scaleY = s
            }
            .shadow(12.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures(onTap = { vm.expand() }) }
            .pointerInput(Unit) {
                // Upward travel stops at −240px; sideways and downward travel is unbounded until
                // release.
                detectDragGestures(
                    onDrag = { change, drag ->
                        offX += drag.x; offY = (offY + drag.y).coerceAtLeast(-240f)
                        change.consume()
                    },
                    onDragEnd = {
                        when {
                            // Expand is tested first and needs vertical motion to dominate. With
                            // offX 50 and offY −100 the card expands. With offX 200 and offY −100
                            // that test fails and the card closes, since 200 > 160. Drags that
                            // meet neither rule just snap back.
                            offY < -80f && abs(offY) > abs(offX) -> vm.expand()
                            abs(offX) > 160f || offY > 120f -> vm.closePlayer()
                        }
                        offX = 0f; offY = 0f
                    },
                    onDragCancel = { offX = 0f; offY = 0f },
                )
            },
    ) {
        // The factory binds the player present at creation; update rebinds by reference whenever
        // playerFlow emits a different instance, and onRelease detaches the player when the view
        // leaves composition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // No built-in controls and no key focus, so the card responds only to the
                    // gestures above and the close button.
                    useController = false
                    this.setPlayer(player)
                    isFocusable = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(0xFF000000.toInt())
                }
            },
            onRelease = { view -> view.setPlayer(null) },
            update = { if (it.player !== player) it.setPlayer(player) },
        )
        // Shown only while a channel is current; the prefix marks archive playback with a clock
        // and live playback with a dot.
        state.current?.let { ch ->
            Text(
                (if (state.archive != null) "◷ " else "● ") + ch.name,
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                modifier = Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth().background(Color(0x99000000))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // Closes the player outright, whereas a tap elsewhere on the card expands it.
        IconButton(
            onClick = { vm.closePlayer() },
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                .size(32.dp).clip(CircleShape).background(Color(0x99000000)),
        ) { ComposableSingletonsMainActivity.closeIcon() }
    }
}

/** Keeps a label on one line by stepping the font size down by 0.5sp on each
 *  overflowing layout; at 9sp it stops shrinking and ellipsizes instead. */
@Composable
internal fun FitLabel(text: String) {
    // Keyed on text, so a new label restarts from 12sp; reaching 9sp takes at most six shrinking
    // layouts.
    var size by remember(text) { mutableStateOf(12f) }
    Text(
        text, fontSize = size.sp,
        overflow = if (size <= 9f) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = false, maxLines = 1,
        onTextLayout = { if (it.hasVisualOverflow && size > 9f) size -= 0.5f })
}
