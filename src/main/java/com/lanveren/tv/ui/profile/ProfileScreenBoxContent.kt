/*
 * Renders the scrollable body of the profile screen for either the PLAN or the ACCESS section,
 * choosing a wide or narrow layout from the parent's measured width. Every recomposition reads the
 * shared ProfileState. A spinner, or an error with a retry button, appears only while no profile
 * is loaded. Once a profile exists, an optional QR/waiting card comes first, followed by the
 * section's cards. Those cards are built by ProfileScreenItems or ProfileFlowRowContent, which
 * receive the same card modifier, padding, state and flags. The caller owns every MutableState
 * flag; this class writes only ask and passes the rest on.
 */
package com.lanveren.tv.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Tariff
import com.lanveren.tv.ui.components.QrCode
import com.lanveren.tv.ui.settings.Panel
import com.lanveren.tv.ui.status.errorRes
import com.lanveren.tv.ui.theme.Buno

/**
 * Keeps no state of its own, so any write to these MutableState values is seen by whoever holds
 * the same instances.
 */
internal class ProfileScreenBoxContent(
    private val section: Section,
    private val model: ProfileViewModel,
    private val state: State<ProfileState>,
    private val buyFor: MutableState<Tariff?>,
    private val open: (String) -> Boolean,
    private val unlinkQ: MutableState<Boolean>,
    private val isTv: Boolean,
    private val pwDialog: MutableState<Boolean>,
    private val resetQ: MutableState<Boolean>,
    private val ask: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(constraints: BoxWithConstraintsScope) {
        // With maxWidth 720dp the layout is wide: cards are 300–520dp, inner padding 22dp, outer
        // padding 28dp and the QR 170dp. With 400dp, cards fill the width, with 18dp inner
        // padding, 16dp outer padding and a 140dp QR.
        val wide = constraints.maxWidth >= 600.dp
        val cardW = if (wide) Modifier.widthIn(min = 300.dp, max = 520.dp) else Modifier.fillMaxWidth()
        val cardPad = if (wide) 22.dp else 18.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(if (wide) 28.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                stringResource(if (section == Section.PLAN) R.string.nav_plan else R.string.nav_access),
                color = Buno.snow,
                style = MaterialTheme.typography.headlineMedium,
            )

            // Both branches need a null profile, so a reload or error after a profile has arrived
            // keeps showing the old content. When loading and error are both set, the spinner
            // wins.
            if (state.value.loading && state.value.profile == null) {
                CircularProgressIndicator(color = Buno.film)
            } else if (state.value.error != null && state.value.profile == null) {
                Text(
                    stringResource(errorRes(state.value.error)),
                    color = Buno.film,
                )
                // Retry only calls load(); the result comes back through state and triggers
                // recomposition.
                Button(
                    onClick = { model.load() },
                    colors = ButtonDefaults.buttonColors(containerColor = Buno.film),
                ) { Text(stringResource(R.string.retry), color = Buno.ink) }
            }

            // Everything below needs a loaded profile, and p is handed to the delegates as
            // non-null.
            state.value.profile?.let { p ->
                // Active QR or waiting: QR on the left, text on the right.
                if (state.value.waiting != null || state.value.qr != null) {
                    Row(
                        cardW.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(cardPad),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        state.value.qr?.let { q ->
                            QrCode(q.url, Modifier.size(if (wide) 170.dp else 140.dp))
                        }
                        // weight(1f) gives the text column whatever width the QR leaves in the
                        // row.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            state.value.qr?.let {
                                Text(
                                    stringResource(if (it.card) R.string.a_card_qr else R.string.a_pay_qr),
                                    color = Buno.snow,
                                )
                            }
                            // waiting holds a string resource id, since it is passed straight to
                            // stringResource.
                            state.value.waiting?.let { w ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                        color = Buno.film,
                                    )
                                    Text(stringResource(w), color = Buno.mist)
                                }
                            }
                            // Cancel is offered in both the QR and the waiting case, and it always
                            // calls cancelWait().
                            Act(stringResource(R.string.cancel)) { model.cancelWait() }
                        }
                    }
                }

                if (section == Section.PLAN) {
                    // Plan: trial, subscription, tariffs, card, history, referral, family.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        // A new ProfileScreenItems is built on each recomposition and invoked
                        // inside the FlowRow scope, so each card it emits wraps as a flow item.
                        with(ProfileScreenItems(cardW, p, cardPad, state, model, buyFor, open, unlinkQ, isTv)) { invoke() }
                    }
                }

                if (section == Section.ACCESS) {
                    // Access: linked accounts, IPTV credentials and devices, TV code.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        // Same pattern for the access cards, with the password and reset flags
                        // passed through for the delegate to set.
                        with(ProfileFlowRowContent(cardW, cardPad, model, p, open, isTv, state, pwDialog, resetQ)) { Content() }
                    }

                    // Devices and logout.
                    state.value.devices?.let { d ->
                        Panel { DevicesBlock(d, model) }
                    }

                    // Logout only raises ask; whoever observes that flag performs the confirmation
                    // and the actual logout.
                    OutlinedButton(
                        onClick = { ask.value = true },
                    ) { Text(stringResource(R.string.logout)) }
                }
            }
        }
    }
}
