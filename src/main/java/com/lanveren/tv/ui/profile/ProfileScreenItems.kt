/*
 * Renders the profile screen's cards into a FlowRow from one Profile snapshot plus the observed
 * ProfileState, emitting them in a fixed order: trial, subscription, tariffs, saved card, history,
 * referral and family. Everything comes from the constructor: the shared card modifier and
 * padding, the data to show, and the view model that receives most actions. Two actions only write
 * to caller-held states, buyFor when a tariff is picked and unlinkQ when unlink is pressed,
 * leaving the reaction to whoever observes them. Because state is read through state.value during
 * composition, changes to ProfileState recompose the affected cards.
 */
package com.lanveren.tv.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Profile
import com.lanveren.tv.domain.model.Tariff
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.ProgressLine
import com.lanveren.tv.ui.status.fmtDate
import com.lanveren.tv.ui.theme.Buno

/**
 * Content of the profile screen's FlowRow: trial, subscription, tariffs, saved card, history,
 * referral and family cards.
 */
internal class ProfileScreenItems(
    private val card: Modifier,
    private val profile: Profile,
    private val pad: Dp,
    private val state: State<ProfileState>,
    private val vm: ProfileViewModel,
    private val buyFor: MutableState<Tariff?>,
    private val open: (String) -> Boolean,
    private val unlinkQ: MutableState<Boolean>,
    private val isTv: Boolean,
) {
    /**
     * As a member extension on FlowRowScope, this can only be called where both this object and a
     * FlowRowScope receiver are in scope. The subscription and history cards always appear; each
     * of the other cards depends on its own condition below.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        // Trial period
        state.value.growth?.trial?.let { trial ->
            val blocked = profile.subscription?.state in setOf("active", "expiring")
            // An active trial with a known end date shows only a banner and takes precedence over
            // the offer; an active trial whose endsAt is null falls through to the offer check.
            if (trial.active && trial.endsAt != null) {
                Text(
                    stringResource(R.string.trial_active, fmtDate(trial.endsAt)),
                    card.clip(RoundedCornerShape(20.dp))
                        .background(Buno.mint.copy(alpha = 0.12f))
                        .padding(16.dp),
                    color = Buno.mint,
                )
            } else if (trial.enabled && trial.eligible && !blocked) {
                // The offer appears only when the trial is enabled and eligible and the
                // subscription is neither active nor expiring, so a running paid plan hides it.
                Column(
                    card.clip(RoundedCornerShape(28.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFF1F1630), Color(0xFF141225), Color(0xFF0C0C14)),
                            ),
                        )
                        .padding(pad),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(stringResource(R.string.trial_title, trial.days), color = Buno.snow, style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.trial_text), color = Buno.mist)
                    // Disabled while busy is true, so startTrial cannot be triggered again until
                    // the view model clears that flag.
                    Act(stringResource(R.string.trial_btn), primary = true, enabled = !state.value.busy) { vm.startTrial() }
                }
            }
        }
        Column(card.clip(RoundedCornerShape(28.dp)).background(
            Brush.linearGradient(listOf(Color(0xFF2A1018), Color(0xFF160D18), Color(0xFF0C0C14))),
        ).padding(26.dp)) {
            Text(profile.name, color = Buno.mist)
            Spacer(Modifier.height(10.dp))
            val sub = profile.subscription
            // With no subscription, the card still renders the name and balance, with a single
            // no-subscription headline between them.
            if (sub == null) {
                Text(stringResource(R.string.no_sub), color = Buno.snow, style = MaterialTheme.typography.headlineSmall)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Smart TV", color = Buno.snow, style = MaterialTheme.typography.headlineMedium)
                    // Only active, expiring and frozen get their own label and colour; any other
                    // state string, including unknown ones, is shown as expired.
                    val (stateLabel, color) = when (sub.state) {
                        "active" -> R.string.state_active to Buno.mint
                        "expiring" -> R.string.state_expiring to Buno.gold
                        "frozen" -> R.string.state_frozen to Buno.sky
                        else -> R.string.state_expired to Buno.film
                    }
                    Badge(stringResource(stateLabel), color.copy(alpha = 0.18f), color)
                }
                Text(priceLabel(sub.price, sub.days), color = Buno.mist)
                Spacer(Modifier.height(16.dp))
                // Rounds remaining seconds up to whole days: 90000 seconds gives (90000 + 86399) /
                // 86400 = 2, exactly 86400 gives 1, and 0 gives 0.
                val daysLeft = (sub.secondsLeft + 86399) / 86400
                Text(stringResource(R.string.days_left, daysLeft.toInt()), color = Buno.film, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(8.dp))
                // Fraction of the plan left: with 30 days and 1296000 seconds left, 1296000 /
                // 2592000 = 0.5. Days is floored at 1 to avoid dividing by zero, and the ratio is
                // capped at 1 when more time remains than the plan length.
                val ratio = (sub.secondsLeft / (sub.days.coerceAtLeast(1) * 86400f)).coerceAtMost(1f)
                ProgressLine(ratio)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.until, fmtDate(sub.expiresAt)), color = Buno.mist)
            }
            Spacer(Modifier.height(14.dp))
            // Balance is stored in cents and shown with two decimals, so 12345 renders as $123.45.
            Text("${stringResource(R.string.balance)}: \$${"%.2f".format(profile.balanceCents / 100.0)}", color = Buno.snow, fontWeight = FontWeight.SemiBold)
        }

        if (profile.tariffs.isNotEmpty()) {
            Column(card.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(pad), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.tariffs), color = Buno.snow, style = MaterialTheme.typography.titleLarge)
                profile.tariffs.forEach { t ->
                    val current = profile.subscription?.tariffId == t.id
                    FocusCard(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { buyFor.value = t },
                        shape = RoundedCornerShape(16.dp),
                        containerColor = if (current) Buno.film.copy(alpha = 0.14f) else Buno.panel2,
                    ) {
                        Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Column(Modifier.weight(1f)) {
                                Text("${stringResource(R.string.plan)} ${t.id}", color = Buno.snow, fontWeight = FontWeight.SemiBold)
                                Text(
                                    "${t.days} ${stringResource(R.string.per_days)}",
                                    color = Buno.mist,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Text(priceLabel(t.price, t.days), color = Buno.film, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }

        // The whole saved-card section is shown only when profile.paySavedCards is true.
        if (profile.paySavedCards) Column(card.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(pad), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.a_card_title), color = Buno.snow, style = MaterialTheme.typography.titleLarge)
            val savedCard = profile.card
            if (savedCard == null) {
                Text(stringResource(R.string.a_no_card), color = Buno.mist)
            } else {
                Text(
                    "${savedCard.label}${if (savedCard.exp.isNotBlank()) " · ${savedCard.exp}" else ""}",
                    color = Buno.snow,
                    fontWeight = FontWeight.SemiBold,
                )
                FocusCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { vm.setAutorenew(!savedCard.autorenew) },
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(stringResource(R.string.a_autorenew), color = Buno.mist)
                        MiniToggle(savedCard.autorenew, stringResource(R.string.card_auto_on), stringResource(R.string.card_auto_off)) { v -> vm.setAutorenew(v) }
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Linking and changing a card share one call, with the label picked by whether a
                // card exists; the open callback is handed to cardSetup.
                Act(stringResource(if (savedCard == null) R.string.a_card_link else R.string.a_card_change), enabled = !state.value.busy) { vm.cardSetup(open) }
                if (savedCard != null) {
                    val unlinkLabel = stringResource(R.string.a_card_unlink)
                    // Unlink does not call the view model itself; it only sets unlinkQ, and unlike
                    // the link button it is not disabled while busy.
                    Act(unlinkLabel, primary = false) { unlinkQ.value = true }
                }
            }
            Text(stringResource(R.string.a_card_hint), color = Buno.haze, style = MaterialTheme.typography.bodySmall)
        }

        Column(card.clip(RoundedCornerShape(28.dp)).background(Buno.panel).padding(pad), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.a_history_title), color = Buno.snow, style = MaterialTheme.typography.titleLarge)
            val txs = state.value.txs
            // Null txs is treated as not yet loaded and shows a spinner, an empty list shows the
            // empty message, and otherwise at most the first 30 transactions are listed.
            when {
                txs == null -> CircularProgressIndicator(color = Buno.film, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                txs.isEmpty() -> Text(stringResource(R.string.a_history_none), color = Buno.mist)
                else -> txs.take(30).forEach { t -> TxRow(t) }
            }
        }

        // Referral card appears only when growth data has a referral section whose enabled flag is
        // set.
        state.value.growth?.referral?.takeIf { it.enabled }?.let { ref ->
            ReferralCard(card, pad, ref, isTv, vm)
        }

        // Family card appears only when family data exists and its limit is above 1.
        state.value.family?.takeIf { it.limit > 1 }?.let { fam ->
            FamilyCard(card, pad, fam, vm)
        }
    }
}
