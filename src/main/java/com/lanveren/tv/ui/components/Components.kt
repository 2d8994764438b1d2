/*
 * Shared Compose pieces used across the app's screens, all coloured from Buno. The card keeps its
 * own focus state and passes it to its content, so callers can restyle children on D-pad focus
 * without tracking focus themselves. The logo mark is drawn with proportions relative to its size,
 * and the brand row reuses it next to the app name. The channel logo stacks an async image over
 * text initials and hides the initials once the image reports success.
 */
package com.lanveren.tv.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanveren.tv.R
import com.lanveren.tv.ui.theme.Buno

/**
 * A clickable card for touch and D-pad: while focused it grows a little and gets a snow border,
 * while [selected] a film one. [content] receives the focused flag.
 */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    shape: Shape = RoundedCornerShape(16.dp),
    containerColor: Color = Buno.panel,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Local to each card and set only by onFocusChanged below, so it starts false and reflects
    // this card alone.
    var focused by remember { mutableStateOf(false) }
    // Animated, so the 4% growth eases in and out as focus moves; graphicsLayer scaling leaves the
    // layout size unchanged, so a focused card overlaps its neighbours rather than pushing them.
    val scale by animateFloatAsState(if (focused) 1.04f else 1f, label = "focusScale")
    // The border gives focus priority over selection: a focused, selected card shows snow, not
    // film. Clipping before the background makes the fill follow the shape.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(containerColor)
            .border(2.dp, if (focused) Buno.snow else if (selected) Buno.film else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) { content(focused) }
}

/** The app mark: a rounded plate in the brand colours with a play triangle. */
@Composable
fun LogoMark(size: Dp) {
    // The corner radius scales with the size (29%), so the plate keeps its proportions at any
    // size, e.g. 40dp gives about 11.6dp corners.
    Canvas(Modifier.size(size).clip(RoundedCornerShape(size * 0.29f)).background(Buno.brand)) {
        // Only the width is read and used for both axes, which relies on the square canvas from
        // size(size).
        val w = this.size.width
        // Triangle points are fractions of the width: the left edge at 38% spans 28% to 72%
        // vertically, and the tip sits at 74% across, halfway down.
        drawPath(
            Path().apply { moveTo(w * 0.38f, w * 0.28f); lineTo(w * 0.74f, w * 0.5f); lineTo(w * 0.38f, w * 0.72f); close() },
            Color.White,
        )
    }
}

/** The mark beside the app name; [word] is the name's size in sp. */
@Composable
fun Brand(mark: Dp, word: Int) {
    // The gap is a quarter of the mark, e.g. a 40dp mark gives a 10dp gap.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(mark / 4)) {
        LogoMark(mark)
        Text(stringResource(R.string.app_name), color = Buno.snow, fontSize = word.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** A small label on [bg]; [dot] adds a leading dot (the live mark). */
@Composable
fun Badge(text: String, bg: Color, fg: Color = Buno.white, dot: Boolean = false) {
    Row(
        Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses fg, so it matches the text colour.
        if (dot) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(fg))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The channel logo on its background colour ([bg], "#RRGGBB"); the initials of [name] show until
 * the logo has loaded, and stay when it fails or is blank.
 */
@Composable
fun ChannelLogo(name: String, logo: String, modifier: Modifier = Modifier, initialsSize: Int = 18, bg: String? = null) {
    // Keyed on bg, so parsing reruns only when the string changes; null, or any value parseColor
    // rejects, falls back to panel2 because the exception is caught.
    val back = remember(bg) { bg?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: Buno.panel2 }
    // Keyed on logo, so a new URL shows initials again until its own image succeeds.
    var loaded by remember(logo) { mutableStateOf(false) }
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(back), contentAlignment = Alignment.Center) {
        if (!loaded) {
            // Uses the first two space-separated words that start with a letter or digit, e.g.
            // "Sky Sport 1" gives "SS". Empty pieces from repeated spaces are skipped, and a name
            // with no such word gives empty initials.
            val initials = name.split(' ').filter { it.firstOrNull()?.isLetterOrDigit() == true }.take(2)
                .joinToString("") { it.first().uppercase() }
            Text(initials, color = Buno.snow, fontSize = initialsSize.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // A blank logo composes no image, so the initials stay for good.
        if (logo.isNotBlank()) {
            // Drawn over the initials; only onSuccess sets loaded, so a failed load keeps the
            // initials underneath.
            AsyncImage(
                logo, name, Modifier.fillMaxSize().padding(6.dp),
                contentScale = ContentScale.Fit, onSuccess = { loaded = true },
            )
        }
    }
}

/** A thin bar filled to [progress] (0..1). */
@Composable
fun ProgressLine(progress: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Buno.line)) {
        // Clamped, so values outside 0..1 show an empty or full bar, e.g. 1.3 fills it; the fill
        // is that fraction of the track width.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(Buno.film))
    }
}

/**
 * The icon's description comes from the close string, so accessibility services have a label to
 * announce.
 */
@Composable
fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick, modifier) {
        Icon(Icons.Rounded.Close, stringResource(R.string.close), tint = Buno.mist)
    }
}
