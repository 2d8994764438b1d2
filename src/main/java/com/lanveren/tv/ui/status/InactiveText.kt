/*
 * Shows a column with a title, an explanation, an optional warning and a wrapping row of action
 * buttons. The one FocusRequester is attached to exactly one button. That is the pay button when
 * onPay is given, and the check button otherwise. A caller's focus request therefore always lands
 * on the primary action.
 */
package com.lanveren.tv.ui.status

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanveren.tv.R
import com.lanveren.tv.ui.theme.Buno

/** Inactive-subscription message with pay, check and close actions. */
@Composable
internal fun InactiveText(notYet: Boolean, onPay: (() -> Unit)?, checking: Boolean, focus: FocusRequester, onCheck: () -> Unit, onClose: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.inactive_title), style = MaterialTheme.typography.headlineSmall, color = Buno.snow, modifier = Modifier.padding(end = 48.dp))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.inactive_text), color = Buno.mist)
        // When notYet is false, neither the gap nor the warning is composed.
        if (notYet) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.still_inactive), color = Buno.gold)
        }
        Spacer(Modifier.height(18.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null onPay hides the pay action entirely.
            if (onPay != null) {
                // All three buttons share the 48dp minimum height.
                Button(onPay, modifier = Modifier.focusRequester(focus).heightIn(min = 48.dp), colors = ButtonDefaults.buttonColors(containerColor = Buno.film)) {
                    PayLabel()
                }
            }
            // Without a pay button, check takes the film colour and the focus. With one, it uses
            // panel2, so pay stands out. It stays disabled while checking is true, so it can't be
            // pressed again.
            Button(onCheck, enabled = !checking, colors = ButtonDefaults.buttonColors(containerColor = if (onPay == null) Buno.film else Buno.panel2), modifier = (if (onPay == null) Modifier.focusRequester(focus) else Modifier).heightIn(min = 48.dp)) { CheckLabel() }
            // Close stays enabled even while a check is running.
            OutlinedButton(onClose, modifier = Modifier.heightIn(min = 48.dp)) { CloseLabel() }
        }
    }
}

/**
 * Each label reads its string resource during composition.
 */
@Composable
private fun PayLabel() = Text(stringResource(R.string.pay_site))

@Composable
private fun CheckLabel() = Text(stringResource(R.string.check_payment))

@Composable
private fun CloseLabel() = Text(stringResource(R.string.close))
