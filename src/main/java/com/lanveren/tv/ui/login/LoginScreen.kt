/*
 * Shows the TV login screen from LoginViewModel state: when done becomes true it calls onDone, and
 * while a device limit is set a limit panel is the only thing composed. Otherwise the available
 * width chooses a side-by-side Row or a scrolling Column, and both place Intro with a demo action
 * next to the login content built from vm, the saved tab index and the state. CodePane recounts
 * the seconds until the code expires once a second, then shows an error, a loading spinner, an
 * expired or denied message, or the QR code. PasswordPane keeps the typed username and password in
 * saveable state and passes both to onLogin.
 */
package com.lanveren.tv.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.ui.components.Brand
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.QrCode
import com.lanveren.tv.ui.settings.LangSwitch
import com.lanveren.tv.ui.status.LimitPanel
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.theme.Buno
import kotlinx.coroutines.delay

/**
 * Login screen: intro beside (wide) or above (narrow) the login panel, replaced by the
 * device-limit panel while a limit is reported.
 */
@Composable
fun LoginScreen(
    onDone: () -> Unit,
    onLang: (String) -> Unit,
    vm: LoginViewModel = viewModel(),
) {
    // The State object is kept as well as the delegated value because LoginContent takes the State
    // itself, while this function reads fields through s.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    // Keyed on s.done, so the effect restarts each time the flag changes but calls onDone only
    // when it is true, including on the first composition if it is already true.
    LaunchedEffect(s.done) { if (s.done) onDone() }

    // Saved across recreation and passed as a mutable holder so that LoginContent can read and
    // change the tab.
    val modeTab = rememberSaveable { mutableIntStateOf(0) } // 0 qr | 1 password

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF2A1020), Buno.night), radius = 1400f)),
    ) {
        s.limit?.let { lim ->
            // A device-limit block overrides both login tabs.
            Box(
                Modifier.fillMaxSize().background(Color(0xCC000000)).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                LimitPanel(lim, vm::dismissLimit)
            }
            // Leaves the Box content lambda early, so nothing below is composed under the limit
            // panel.
            return@Box
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // For example, a 960dp-wide window takes the Row layout and a 600dp window takes the
            // scrolling Column.
            val wide = maxWidth >= 840.dp
            // A single lambda, so both layouts compose the same login content with the same
            // inputs.
            val content: @Composable () -> Unit = { LoginContent(vm, modeTab, state) }
            if (wide) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(56.dp),
                ) {
                    Intro(Modifier.weight(1f), onLang, WideLoginDemoAction(vm))
                    // With weights of 1 and 1.1, the intro gets about 48% of the width left after
                    // padding and the 56dp gap, and the login content gets about 52%.
                    Box(Modifier.weight(1.1f)) { content() }
                }
            } else {
                // verticalScroll comes before padding, so the 24dp padding scrolls along with the
                // content.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                ) {
                    Intro(Modifier.fillMaxWidth(), onLang, NarrowLoginDemoAction(vm))
                    Spacer(Modifier.height(28.dp))
                    content()
                }
            }
        }
    }
}

/**
 * Shows the brand, title, subtitle and language switch, with onClick attached to the demo-mode
 * text button.
 */
@Composable
private fun Intro(modifier: Modifier, onLang: (String) -> Unit, onClick: () -> Unit) {
    Column(modifier) {
        Brand(mark = 48.dp, word = 28)
        Spacer(Modifier.height(28.dp))
        Text(stringResource(R.string.login_title), color = Buno.snow, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.brand_sub) + " · 250+ HD", color = Buno.mist, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        LangSwitch(onLang)
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onClick) { Text(stringResource(R.string.demo_mode), color = Buno.fog) }
    }
}

/**
 * An active tab is filled with snow and has night text, and an inactive tab is transparent with
 * mist text. It is at least 48dp tall and its label is centred and capped at two lines.
 */
@Composable
internal fun TabButton(text: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val container = if (active) Buno.snow else Color.Transparent
    FocusCard(
        onClick = onClick, modifier = modifier.heightIn(min = 48.dp), shape = shape, containerColor = container,
    ) {
        Text(
            text, Modifier.align(Alignment.Center).padding(horizontal = 12.dp, vertical = 10.dp),
            color = if (active) Buno.night else Buno.mist, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, maxLines = 2,
        )
    }
}

// ── QR ──────────────────────────────────────────────────────────────────

@Composable
fun CodePane(s: LoginState, onNew: () -> Unit) {
    val code = s.code
    // A new code starts from its own count, so it does not show as expired until the loop runs.
    val secondsLeftState = remember(code) { mutableLongStateOf(code?.let { ((it.expiresAtMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0) } ?: 0L) }
    var left by secondsLeftState
    // Keyed on code, so a new code cancels the previous loop and starts a fresh one. The loop ends
    // only when code is null or the effect leaves composition. Integer division floors the count,
    // so 90,500 ms remaining shows as 90, and a past expiry is clamped to 0.
    LaunchedEffect(code) {
        while (true) {
            if (code == null) break
            left = ((code.expiresAtMs - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            delay(1000)
        }
    }

    Column(
        Modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Buno.panel)
            .padding(26.dp),
    ) {
        // The branch order matters: an error wins over everything, a null code shows the spinner,
        // and the expired view appears as soon as the local count reaches 0, even while codeState
        // is still not EXPIRED.
        when {
            s.codeError != null -> {
                Text(stringResource(errorRes(s.codeError)), color = Buno.film)
                Spacer(Modifier.height(14.dp)); NewCodeButton(onNew)
            }
            code == null -> Box(Modifier.fillMaxWidth().height(220.dp), Alignment.Center) {
                CircularProgressIndicator(color = Buno.film)
            }
            s.codeState == CodeState.EXPIRED || s.codeState == CodeState.DENIED || left == 0L -> {
                Text(
                    stringResource(if (s.codeState == CodeState.DENIED) R.string.code_denied else R.string.code_expired),
                    color = Buno.gold, style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(14.dp)); NewCodeButton(onNew)
            }
            else -> BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Below 440dp the 200dp QR sits above the info, which is full width. Otherwise a
                // 180dp QR sits beside the info, which takes the rest of the row.
                val stacked = maxWidth < 440.dp
                // Passes the countdown's State object rather than the current number of seconds
                // left.
                val info: @Composable (Modifier) -> Unit = { modifier -> CodePaneInfoContent(stacked, code, s, secondsLeftState)(modifier) }
                if (stacked) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        QrCode(code.qr, Modifier.size(200.dp))
                        Spacer(Modifier.height(18.dp))
                        info(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                        QrCode(code.qr, Modifier.size(180.dp))
                        info(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun NewCodeButton(onClick: () -> Unit) {
    // Remembered so the same requester stays attached across recompositions. runCatching absorbs
    // the exception requestFocus throws if the requester is not yet attached to a focusable node.
    val focus = remember { FocusRequester() }
    Button(
        onClick = onClick, modifier = Modifier.focusRequester(focus),
        colors = ButtonDefaults.buttonColors(containerColor = Buno.film),
    ) { Text(stringResource(R.string.code_new)) }
    // Take focus once, on mount.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

// ── Username + password ─────────────────────────────────────────────────

@Composable
internal fun PasswordPane(s: LoginState, onLogin: (String, String) -> Unit) {
    // Both fields start empty and are saved across recreation, so typed values survive a
    // configuration change.
    var user by rememberSaveable { mutableStateOf("") }
    var pass by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Buno.panel)
            .padding(26.dp),
    ) {
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Buno.snow, unfocusedTextColor = Buno.snow,
            cursorColor = Buno.film,
            focusedBorderColor = Buno.film, unfocusedBorderColor = Buno.line,
            focusedLabelColor = Buno.film, unfocusedLabelColor = Buno.haze,
        )
        val passFocus = remember { FocusRequester() }
        // Each edit is trimmed, so leading and trailing spaces never reach the username. Next
        // moves focus to the password field through passFocus.
        OutlinedTextField(
            value = user, onValueChange = { user = it.trim() }, singleLine = true,
            label = { Text(stringResource(R.string.field_login)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { passFocus.requestFocus() }),
            colors = fieldColors, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The password is masked on screen, and the keyboard's Done action calls onLogin with the
        // current values, just as the button does.
        OutlinedTextField(
            value = pass, onValueChange = { pass = it }, singleLine = true,
            label = { Text(stringResource(R.string.field_password)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onLogin(user, pass) }),
            colors = fieldColors, modifier = Modifier.fillMaxWidth().focusRequester(passFocus),
        )
        Spacer(Modifier.height(10.dp))
        // The hint string is formatted with s.config.bot as its argument.
        Text(stringResource(R.string.login_hint, s.config.bot), color = Buno.haze, style = MaterialTheme.typography.bodyMedium)

        // Any error text is shown except null and the "device_limit" code, which this pane leaves
        // out.
        val err = s.error.takeIf { it != null && it != "device_limit" }
        if (err != null) {
            Spacer(Modifier.height(10.dp))
            Text(stringResource(errorRes(err)), color = Buno.film)
        }

        Spacer(Modifier.height(18.dp))
        // Disabled while s.busy is true, and during that time a 20dp white spinner takes the place
        // of the sign-in label.
        Button(
            onClick = { onLogin(user, pass) }, enabled = !s.busy, modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Buno.film),
        ) {
            if (s.busy) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(stringResource(R.string.sign_in), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(1.dp))
    }
}
