/*
 * Builds the Compose screens and panels shown when an account or device can't go on, plus helpers
 * that turn server error codes into string resources and epoch-second timestamps into text.
 * StatusScreen lays out a centred icon, title, text and one action button, and RevokedScreen and
 * BlockedScreen only fill it with fixed icons and strings. LimitPanel lists the devices from a
 * LimitInfo above a retry button. InactivePanel pairs a QR code for the renewal URL with
 * InactiveText and switches between stacked and side-by-side layouts by available width. Each
 * screen and panel moves focus to its main button once it enters composition, so key navigation
 * starts there.
 */
package com.lanveren.tv.ui.status

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanveren.tv.R
import com.lanveren.tv.core.YEREVAN
import com.lanveren.tv.ui.components.CloseButton
import com.lanveren.tv.ui.components.QrCode
import com.lanveren.tv.ui.login.LimitInfo
import com.lanveren.tv.ui.theme.Buno
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Maps a server error code to its message resource; unknown or missing codes fall back to a generic error. */
fun errorRes(code: String?): Int = when (code) {
    "pw_length" -> R.string.a_e_pw_length
    "code_not_found" -> R.string.a_tv_not_found
    "trial_device_used" -> R.string.e_trial_device_used
    "ref_disabled" -> R.string.e_ref_disabled
    "ref_not_found" -> R.string.e_ref_not_found
    "trial_ip_limit" -> R.string.e_trial_ip_limit
    "trial_no_tariff" -> R.string.e_trial_disabled
    "pw_chars" -> R.string.a_e_pw_chars
    "stream_limit" -> R.string.streams_title
    "promo_disabled" -> R.string.e_promo_disabled
    "too_many" -> R.string.e_too_many
    "no_subscriber" -> R.string.a_e_no_subscriber
    "in_progress" -> R.string.a_e_in_progress
    "ref_paid" -> R.string.e_ref_paid
    "ref_self" -> R.string.e_ref_self
    "profile_limit" -> R.string.e_profile_limit
    "trial_had_subscription" -> R.string.e_trial_had_subscription
    "promo_expired" -> R.string.e_promo_expired
    "pw_weak" -> R.string.a_e_pw_weak
    "blocked" -> R.string.e_blocked
    "kids_only" -> R.string.e_kids_only
    "bad_credentials" -> R.string.e_bad_credentials
    "ref_already" -> R.string.e_ref_already
    "trial_used" -> R.string.e_trial_used
    "promo_exhausted" -> R.string.e_promo_exhausted
    "promo_not_found" -> R.string.e_promo_not_found
    "promo_used" -> R.string.e_promo_used
    "trial_disabled" -> R.string.e_trial_disabled
    "payments_unavailable" -> R.string.a_e_payments_unavailable
    "already_linked" -> R.string.a_e_already_linked
    "paid_active" -> R.string.a_e_paid_active
    "insufficient_funds" -> R.string.a_e_insufficient_funds
    "network" -> R.string.e_network
    "bad_name" -> R.string.e_bad_name
    else -> R.string.e_server
}

/**
 * Takes seconds, not milliseconds, and always formats in the YEREVAN zone as a 24-hour clock time,
 * whatever the device's own zone is.
 */
fun fmtTime(ts: Long): String =
    Instant.ofEpochSecond(ts).atZone(YEREVAN)
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Uses the device's default zone, unlike fmtTime, so the same ts can show a different hour in the
 * two helpers; with a UTC device zone, ts 0 gives "01.01.1970 00:00".
 */
fun fmtDate(ts: Long): String =
    Instant.ofEpochSecond(ts).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))

@Composable
fun StatusScreen(icon: ImageVector, title: String, text: String,
                 action: String, onAction: () -> Unit) {
    // remember keeps one FocusRequester across recompositions, so the LaunchedEffect below targets
    // the same instance that the Button's modifier attaches.
    val focus = remember { FocusRequester() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Buno.night)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the content at 560dp so long text wraps on wide screens instead of spreading across
        // them.
        Column(Modifier.widthIn(max = 560.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Buno.panel2),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description leaves the icon out of accessibility output, since
                // the title text beside it carries the meaning.
                Icon(icon, null, Modifier.size(40.dp), tint = Buno.film)
            }
            Spacer(Modifier.height(24.dp))
            Text(title, style = MaterialTheme.typography.headlineMedium, color = Buno.snow, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Text(text, style = MaterialTheme.typography.bodyLarge, color = Buno.mist, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            // onAction is passed straight through, so what the button does is up to the caller;
            // StatusScreen keeps no state of its own.
            Button(onClick = onAction, modifier = Modifier.focusRequester(focus),
                colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
                Text(action, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
        }
    }
    // The Unit key never changes, so this runs once per entry into composition, after the
    // focusRequester modifier is attached; requestFocus throws if the requester isn't attached,
    // and runCatching drops that error so the screen still shows.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/**
 * Shows the link-off icon with the revoked strings, and its button calls onLogin.
 */
@Composable
fun RevokedScreen(onLogin: () -> Unit) =
    StatusScreen(Icons.Rounded.LinkOff, stringResource(R.string.revoked_title),
        stringResource(R.string.revoked_text), stringResource(R.string.relogin), onLogin)

@Composable
fun BlockedScreen(onLogin: () -> Unit) =
    StatusScreen(Icons.Rounded.Block, stringResource(R.string.e_blocked),
        stringResource(R.string.e_blocked), stringResource(R.string.relogin), onLogin)

@Composable
fun LimitPanel(info: LimitInfo, onRetry: () -> Unit) {
    val focus = remember { FocusRequester() }
    Column(
        Modifier
            .widthIn(max = 560.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Buno.panel)
            .padding(28.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.limit_title), style = MaterialTheme.typography.headlineSmall, color = Buno.snow)
        Spacer(Modifier.height(8.dp))
        // limit_text is formatted with info.limit as its argument.
        Text(stringResource(R.string.limit_text, info.limit), color = Buno.mist)
        Spacer(Modifier.height(16.dp))
        // Adds one row per device in list order; an empty list leaves only the title, the text and
        // the retry button.
        info.devices.forEach { device ->
            Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text("•", color = Buno.film)
                Text(device.name, color = Buno.snow)
                // lastSeen is read as epoch seconds; a value of 0 or below shows the name alone,
                // with no date.
                if (device.lastSeen > 0) Text(fmtDate(device.lastSeen), color = Buno.haze)
            }
        }
        Spacer(Modifier.height(20.dp))
        Button(onClick = onRetry, modifier = Modifier.focusRequester(focus),
            colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
            Text(stringResource(R.string.retry), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
    }
    // Same one-time focus request as in StatusScreen, aimed at the retry button.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

@Composable
fun InactivePanel(
    renewUrl: String,
    checking: Boolean,
    notYet: Boolean,
    onCheck: () -> Unit,
    onClose: () -> Unit,
    onPay: (() -> Unit)? = null,
) {
    val checkFocus = remember { FocusRequester() }
    // Inside this block maxWidth is the smaller of the parent's width and 760dp.
    BoxWithConstraints(Modifier.widthIn(max = 760.dp)) {
        // With a 500dp parent the panel is narrow and stacks the QR code above the text; with a
        // 900dp parent maxWidth is 760dp and the two sit side by side.
        val narrow = maxWidth < 560.dp
        Box(
            Modifier
                .clip(RoundedCornerShape(28.dp))
                .background(Buno.panel.copy(alpha = 0.96f))
                .verticalScroll(rememberScrollState())
                .padding(if (narrow) 20.dp else 28.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // One lambda serves both layouts, so InactiveText gets the same arguments, checkFocus
            // included, whichever branch runs.
            val content: @Composable () -> Unit = { InactiveText(notYet, onPay, checking, checkFocus, onCheck, onClose) }
            if (narrow) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The top gap keeps the QR code below the CloseButton, which is drawn at the
                    // top end of the same box.
                    Spacer(Modifier.height(36.dp))
                    QrCode(renewUrl, modifier = Modifier.size(180.dp))
                    Spacer(Modifier.height(18.dp))
                    content()
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                    QrCode(renewUrl, modifier = Modifier.size(190.dp))
                    // weight(1f) gives the text the rest of the row after the 190dp QR code and
                    // the 28dp gap.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
                }
            }
            // Declared after the content, so it draws above it, and it sits inside the scrolled
            // box, so it scrolls with the content.
            CloseButton(onClose, Modifier.align(Alignment.TopEnd))
        }
    }
    // Focus goes to checkFocus, which is only passed on to InactiveText; if nothing attaches it,
    // runCatching drops the error and no button gets initial focus.
    LaunchedEffect(Unit) { runCatching { checkFocus.requestFocus() } }
}
