/*
 * Renders the login screen's tab strip and, below it, the pane for the selected tab. The tab index
 * lives in a MutableIntState owned by the caller, so a click only writes that value and the
 * resulting recomposition swaps the pane. The login state is read on each composition and handed
 * to the pane together with an action object that wraps the view model.
 */
package com.lanveren.tv.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanveren.tv.R
import com.lanveren.tv.ui.theme.Buno

// Tab 0 shows the device code sign-in, tab 1 the password sign-in.
@Composable
internal fun LoginContent(vm: LoginViewModel, tab: MutableIntState, state: State<LoginState>) {
    // The column is capped at 560dp wide but can shrink below that on narrower layouts.
    Column(
        Modifier.widthIn(max = 560.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clip comes before background so the panel colour follows the 18dp rounded corners, and
        // padding comes after background so the buttons sit 5dp inside the panel.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Buno.panel)
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button has weight 1f, so the two split the row's width equally, less the 4dp
            // gap.
            TabButton(
                text = stringResource(R.string.login_tab_code),
                active = tab.intValue == 0,
                modifier = Modifier.weight(1f),
                onClick = { tab.intValue = 0 },
            )
            TabButton(
                text = stringResource(R.string.login_tab_password),
                active = tab.intValue == 1,
                modifier = Modifier.weight(1f),
                onClick = { tab.intValue = 1 },
            )
        }

        Spacer(Modifier.height(20.dp))

        // Only index 0 selects the code pane; any other value, such as 2, falls through to the
        // password pane.
        if (tab.intValue == 0) {
            // A new action wrapping vm is built on every recomposition of this branch.
            CodePane(state.value, LoginNewCodeAction(vm))
        } else {
            PasswordPane(state.value, LoginPasswordAction(vm))
        }
    }
}
