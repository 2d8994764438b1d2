/*
 * Draws three profile cards inside a FlowRow: linked accounts, the IPTV account and the TV code
 * card. ProfileFlowRowContent keeps the shared card modifier, padding, view model, profile and
 * state, and Content reads state.value during composition to choose between a spinner, an error
 * text, or credentials with a device list. Buttons either call the view model directly (link
 * Telegram, remove a device, open the site) or set the caller-owned pwDialog and resetQ flags, so
 * the caller decides what those flags show. Links go through openUrl, whose Boolean result is
 * ignored here.
 */
package com.lanveren.tv.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Profile
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.status.fmtDate
import com.lanveren.tv.ui.theme.Buno

/**
 * Both flags are MutableState shared with the caller, so writing them here changes state the
 * caller reads. State is read through state.value, so a change to ProfileState leads to
 * recomposition of the reading code.
 */
internal class ProfileFlowRowContent(
    private val card: Modifier,
    private val pad: Dp,
    private val vm: ProfileViewModel,
    private val profile: Profile,
    private val openUrl: (String) -> Boolean,
    private val isTv: Boolean,
    private val state: State<ProfileState>,
    private val pwDialog: MutableState<Boolean>,
    private val resetQ: MutableState<Boolean>,
) {

    /**
     * Declared as a FlowRowScope extension, so it can only be called inside a FlowRow. Each card
     * Column is a direct child there, letting the row wrap cards onto new lines when width runs
     * out.
     */
    @Composable
    fun FlowRowScope.Content() {
        // Info and linked accounts
        Column(
            modifier = card.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(pad),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.linked_title),
                color = Buno.snow,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(stringResource(R.string.linked_sub), color = Buno.mist)
            // Null parts are dropped, and distinct removes a repeated value such as a name equal
            // to the email. With name "x", email null and iptvLogin "y", the text is "x · IPTV:
            // y".
            LinkRow(
                Icons.Rounded.AccountCircle,
                stringResource(R.string.account),
                listOfNotNull(profile.name, profile.email,
                    profile.iptvLogin?.let { "IPTV: $it" }).distinct().joinToString(" · "),
                linked = true,
            )
            // telegram is nullable, and null counts as not linked.
            val tg = profile.telegram == true
            LinkRow(
                Icons.AutoMirrored.Rounded.Send, stringResource(R.string.link_tg),
                stringResource(if (tg) R.string.tg_on else R.string.tg_off),
                linked = tg,
                // Linked → open the bot; not linked → link Telegram
                action = if (tg) stringResource(R.string.a_open_tg) to { openTelegram(openUrl, profile) }
                else stringResource(R.string.a_link_tg_btn) to { vm.linkTelegram(openUrl) },
            )
            // The site row is not shown on TV.
            if (!isTv) {
                LinkRow(
                    Icons.Rounded.Language, stringResource(R.string.link_site),
                    stringResource(R.string.link_site_text),
                    linked = true, action = stringResource(R.string.open_site) to { openSite(vm, openUrl) },
                )
            }
        }

        // IPTV account
        Column(
            modifier = card.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(pad),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.a_access_title), color = Buno.snow,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(stringResource(R.string.a_access_sub), color = Buno.mist)
            // access and accessError together pick the branch below: no access and no error means
            // still loading.
            val a = state.value.access
            when {
                a == null && state.value.accessError == null ->
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Buno.film, strokeWidth = 2.dp,
                    )
                // Reached when access is null with an error, or when access loaded without a
                // login. The "no_subscriber" fallback only makes the errorRes argument non-null;
                // takeIf throws that result away when there is no error, so
                // R.string.a_e_no_subscriber is used instead.
                a?.login == null -> Text(
                    stringResource(
                        errorRes(state.value.accessError ?: "no_subscriber")
                            .takeIf { state.value.accessError != null }
                            ?: R.string.a_e_no_subscriber
                    ),
                    color = Buno.gold,
                )
                else -> {
                    // Here a and a.login are smart-cast to non-null by the branch above.
                    Cred(stringResource(R.string.a_login), a.login, copy = false)
                    // A missing password is shown and copied as an empty string.
                    Cred(stringResource(R.string.a_password), a.password ?: "", copy = true)
                    if (a.playlistUrl.isNotBlank()) {
                        Cred(stringResource(R.string.a_playlist), a.playlistUrl, copy = true)
                    }
                    // Only raises the flag; no password change happens in this file.
                    Act(stringResource(R.string.a_change_password)) { pwDialog.value = true }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.a_iptv_devices) + " · ${a.devices.size}",
                        color = Buno.snow, fontWeight = FontWeight.SemiBold,
                    )
                    if (a.devices.isEmpty()) {
                        Text(stringResource(R.string.a_devices_none), color = Buno.haze)
                    }
                    // One row per device, with a Disconnect button that removes only that device
                    // by id.
                    a.devices.forEach { d ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(Modifier.weight(1f)) {
                                // A blank name falls back to the platform.
                                Text(d.name.ifBlank { d.platform }, color = Buno.snow,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // The date line is left out when lastSeen is null.
                                d.lastSeen?.let {
                                    Text(fmtDate(it), color = Buno.haze,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            Act(stringResource(R.string.disconnect)) { vm.iptvRemove(d.id) }
                        }
                    }
                    // "Disconnect all" only when there is more than one device.
                    if (a.devices.size > 1) {
                        // Sets resetQ instead of removing devices here, so whatever acts on the
                        // flag runs outside this class.
                        Act(stringResource(R.string.a_disconnect_all)) { resetQ.value = true }
                    }
                }
            }
        }

        // TV
        TvCodeCard(card, pad, state.value.tv, vm)
    }
}

/**
 * Builds a t.me link from profile.bot and drops openUrl's Boolean result.
 */
private fun openTelegram(openUrl: (String) -> Boolean, profile: Profile) {
    openUrl("https://t.me/${profile.bot}")
}

private fun openSite(vm: ProfileViewModel, openUrl: (String) -> Boolean) {
    // Wraps openUrl in a lambda and passes it together with "devices"; what the view model does
    // with them is decided there.
    vm.openSite({ url -> openUrl(url) }, "devices")
}
