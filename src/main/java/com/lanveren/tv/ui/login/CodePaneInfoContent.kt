/*
 * Draws the device-code login pane from a DeviceCode, the LoginState and a seconds counter. The
 * class holds these inputs, and its invoke composes one Column: the code split into groups, two
 * instruction lines filled from state.config, then a status line chosen by state.codeState. The
 * narrow flag switches three things together: the column alignment, the code font size and the
 * text alignment of the instruction lines.
 */
package com.lanveren.tv.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanveren.tv.R
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.domain.model.DeviceCode
import com.lanveren.tv.ui.theme.Buno

/**
 * Renders the device-code pane. Narrow layouts center everything; wide ones align to the start.
 * Because secondsLeftState is read while composing, a change to its value redraws the countdown.
 */
class CodePaneInfoContent(
    private val narrow: Boolean,
    private val code: DeviceCode,
    private val state: LoginState,
    private val secondsLeftState: MutableLongState,
) {
    /**
     * Declared as an operator so an instance is called like a composable, e.g. content(modifier).
     * The modifier is applied only to the outer Column.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        Column(
            modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (narrow) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // Splits the code into groups of three for easier reading, so a seven-character code
            // 1234567 shows as 123 456 7. Turning off softWrap and setting maxLines to 1 keep it
            // on one line even if it overflows.
            Text(
                code.code.chunked(3).joinToString(" "),
                color = Buno.snow,
                fontSize = if (narrow) 38.sp else 44.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 4.sp,
                softWrap = false,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))
            // Column alignment places each Text box, while textAlign places the lines inside that
            // box, so wrapped instruction text needs both to look centered in the narrow layout.
            Text(
                stringResource(R.string.code_step1, state.config.bot),
                color = Buno.mist,
                textAlign = if (narrow) TextAlign.Center else TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.code_step2, state.config.tvUrl),
                color = Buno.mist,
                textAlign = if (narrow) TextAlign.Center else TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Once the code has been opened, a spinner replaces the countdown. Otherwise the
            // expiry shows whole minutes: 61 seconds gives (61+59)/60 = 2, 60 gives 1 and 0 gives
            // 0.
            if (state.codeState == CodeState.OPENED) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Buno.mint, strokeWidth = 2.dp)
                    Text(stringResource(R.string.code_opened), color = Buno.mint)
                }
            } else {
                // Remaining seconds rounded up to whole minutes
                Text(
                    stringResource(R.string.code_expires, ((secondsLeftState.longValue + 59) / 60).toInt()),
                    color = Buno.haze,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
