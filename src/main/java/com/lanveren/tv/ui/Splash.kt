package com.lanveren.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanveren.tv.ui.components.LogoMark
import com.lanveren.tv.ui.theme.Buno
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Brand splash — a layered reveal:
 *  1. the ambient glow blooms,
 *  2. the 3D mark flips, tilts and scales in on soft springs,
 *  3. the "LanveRen" wordmark types out letter by letter, the last four letters
 *     drawn with the brand brush,
 *  4. a light sweep crosses the mark,
 *  5. a hold, then an eased fade/zoom exit into [onDone].
 * [onEntered] fires once the entry animations have finished.
 */
@Composable
fun Splash(onEntered: () -> Unit = {}, onDone: () -> Unit) {
    // ---- key-frame properties --------------------------------------------
    val turn = remember { Animatable(-160f) } // Y-rotation flip
    val tilt = remember { Animatable(35f) }   // X-rotation tilt
    val scale = remember { Animatable(0.35f) }
    val glow = remember { Animatable(0f) }
    val shine = remember { Animatable(-1f) }
    // The count must equal the length of "LanveRen", because each character reads letters[i].
    val letters = remember { List(8) { Animatable(0f) } }
    // Exit progress: 0 = fully shown, 1 = faded out and zoomed.
    val out = remember { Animatable(0f) }

    LaunchedEffect(Unit) {
        // 1. Ambient glow blooms alongside the entry.
        launch { glow.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
        // 2. The mark flips into place.
        listOf(
            async { turn.animateTo(0f, spring(dampingRatio = 0.55f, stiffness = 90f)) },
            async { tilt.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 110f)) },
            async { scale.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 200f)) },
            // 3. Wordmark types out after a short held beat.
            async {
                delay(450)
                // The letters start 85 ms apart, so the eighth starts at 450 + 7 * 85 = 1045 ms.
                letters.mapIndexed { i, a ->
                    async { delay(i * 85L); a.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 260f)) }
                }.awaitAll()
            },
            // 4. A light sweep across the mark.
            async { delay(700); shine.animateTo(2f, tween(800, easing = LinearEasing)) },
        ).awaitAll()
        // The glow was started with launch and is not in this list, so onEntered does not wait for
        // it.
        onEntered()
        // 5. Hold before handing off.
        delay(650)
        out.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
        // This only runs if Splash stays composed through the whole sequence. Leaving composition
        // cancels the effect, and then onDone is never called.
        onDone()
    }

    // At out = 1 the whole screen is at alpha 0 and scaled to 1.12x.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - out.value; val s = out.value * 0.12f + 1f; scaleX = s; scaleY = s }
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF1C1535), Buno.night), radius = 1400f,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The logo plate: ambient glow + the 3D-flipping mark with a
            // once-over light sweep.
            Box(contentAlignment = Alignment.Center) {
                Canvas(
                    Modifier
                        .size(260.dp)
                        .graphicsLayer {
                            alpha = glow.value * 0.85f
                            // The glow goes from 0.6x size at 0 to 1.0x at 1, peaking at 0.85
                            // alpha.
                            scaleX = glow.value * 0.4f + 0.6f
                            scaleY = scaleX
                        },
                ) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(
                                Buno.violet.copy(alpha = 0.55f),
                                Buno.film.copy(alpha = 0.25f),
                                Color.Transparent,
                            ),
                        ),
                    )
                }
                val markSize = 132.dp
                Box(
                    Modifier
                        .size(markSize)
                        .graphicsLayer {
                            // cameraDistance is in pixels, so scaling it by density keeps the
                            // flip's perspective the same on every screen density.
                            cameraDistance = density * 14f
                            rotationY = turn.value
                            rotationX = tilt.value
                            scaleX = scale.value
                            scaleY = scale.value
                            shape = RoundedCornerShape(38.dp)
                            clip = true
                        }
                        .drawWithContent {
                            // This runs after graphicsLayer in the chain, so the sweep is drawn
                            // inside the flipped layer and is clipped to the rounded plate with
                            // it.
                            drawContent()
                            // The sweep band is centred at shine * width and only drawn while on its way across.
                            val x = size.width * shine.value
                            // Both ends are excluded, so nothing is drawn at rest: -1 is the start
                            // value and 2 is the end value. At those points the band, which spans
                            // 0.35 * width on each side of x, lies wholly off the plate anyway.
                            if (shine.value > -1f && shine.value < 2f) {
                                drawRect(
                                    brush = Brush.linearGradient(
                                        listOf(Color.Transparent, Color.White.copy(alpha = 0.45f), Color.Transparent),
                                        start = Offset(x - size.width * 0.35f, 0f),
                                        end = Offset(x + size.width * 0.35f, size.height),
                                    ),
                                )
                            }
                        },
                ) {
                    LogoMark(markSize)
                }
            }
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.Center) {
                "LanveRen".forEachIndexed { i, c ->
                    val a = letters[i]
                    // Indices 4 and up are drawn with the brand brush.
                    Text(
                        c.toString(),
                        modifier = Modifier.graphicsLayer {
                            val p = a.value
                            cameraDistance = density * 10f
                            // The letter springs overshoot past 1, and alpha has to stay within
                            // 0..1. Scale and the other values are left unclamped, so the
                            // overshoot shows as a small pop.
                            alpha = p.coerceIn(0f, 1f)
                            val rest = 1f - p
                            // At p = 0 the letter is edge-on at 90°, 40 dp lower and at 0.6x
                            // scale. At p = 1 it sits flat, in place, at full size.
                            rotationX = 90f * rest
                            translationY = 40.dp.toPx() * rest
                            val s = p * 0.4f + 0.6f
                            scaleX = s
                            scaleY = s
                        },
                        fontSize = 46.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.5).sp,
                        style = if (i >= 4) TextStyle(brush = Buno.brand) else TextStyle(color = Buno.snow),
                    )
                }
            }
        }
    }
}
