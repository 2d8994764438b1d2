/*
 * Draws a panel over the player with filter chips, the list's channels and a guide column for the
 * channel whose card has focus, falling back to the current channel. The guide's programmes come
 * from the suspend onProgrammes, loaded again whenever the guide channel's id changes. Focus
 * starts on the current channel's card. GuideNav is the shared link between the channel list's key
 * handler and the guide: its enter action is reset after every composition so it always scrolls to
 * and focuses the programme on air. GuideRowContent draws a single guide row.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanveren.tv.R
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.CloseButton
import com.lanveren.tv.ui.components.ProgressLine
import com.lanveren.tv.ui.components.detectOverlayTaps
import com.lanveren.tv.ui.home.TvState
import com.lanveren.tv.ui.status.fmtTime
import com.lanveren.tv.ui.theme.Buno

// The channel list over the player: filter chips, the channels of the list and the guide of the
// focused (or current) channel. A tap outside the panel closes it.
@Composable
internal fun ChannelOverlay(
  state: TvState,
  onFilter: (Filter) -> Unit,
  onOpen: (Channel) -> Unit,
  onToggleFavorite: (Channel) -> Unit,
  onProgrammes: suspend (Channel) -> List<Programme>,
  onClose: () -> Unit,
  onArchive: (Channel, Programme) -> Unit,
) {
  // Read once and kept for as long as the overlay stays composed.
  val isTv = remember { ServiceLocator.device.isTv }
  // Three focus targets: chipFocus is shared by the chips and the list's key handler, first by the
  // cards and the guide's left-key handler, and entry by the guide rows.
  val chipFocus = remember { FocusRequester() }
  val first = remember { FocusRequester() }
  val entry = remember { FocusRequester() }
  // Channel whose card holds focus, written by the card code; while it is null the guide shows the
  // current channel.
  val focused = remember { mutableStateOf<Channel?>(null) }
  val guideNav = remember { GuideNav() }
  val navScope = rememberCoroutineScope()
  val channels = state.list
  // The current channel's card is the one focus starts on.
  val anchor = channels.indexOfFirst { it.id == state.current?.id }.coerceAtLeast(0)
  // The anchor sets only the starting index; later changes to the anchor do not scroll an existing
  // list state.
  val listState = rememberLazyListState(anchor)
  val guideState = rememberLazyListState()
  val guideCh = focused.value ?: state.current
  // Keyed on the id alone, so the load starts again only when the guide switches channel. The
  // state object outlives the key, so the old channel's rows stay visible until the new list
  // arrives. A null channel gives an empty list.
  val programmes by produceState(emptyList<Programme>(), guideCh?.id) {
    value = guideCh?.let { onProgrammes(it) } ?: emptyList()
  }
  val showEpg = guideCh != null
  // The guide is entered at the programme on air.
  val entryIdx = programmes.indexOfFirst { it.isNow(state.now) }.coerceAtLeast(0)
  // SideEffect runs after each composition that succeeds, so enter always holds the latest
  // entryIdx rather than the value from the first pass.
  SideEffect {
    guideNav.enter = { guideState.scrollToItem(entryIdx); runCatching { entry.requestFocus() } }
  }
  // Only TV gets the initial focus. runCatching absorbs the exception requestFocus throws when the
  // requester is not attached yet.
  LaunchedEffect(Unit) { if (isTv) runCatching { first.requestFocus() } }
  // One past programme stays in sight above the one on air.
  LaunchedEffect(programmes) { guideState.scrollToItem((entryIdx - 1).coerceAtLeast(0)) }

  // Dimmed backdrop over the whole screen; ChannelOverlayTapCloser receives onClose for taps on
  // it.
  Box(
    Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { ChannelOverlayTapCloser(onClose)(this) },
  ) {
    // Panel limited to 960dp wide; it runs its own detectOverlayTaps pointer handler.
    Row(
      Modifier
        .fillMaxHeight()
        .widthIn(max = 960.dp)
        .background(Buno.night)
        .pointerInput(Unit) { detectOverlayTaps() }
        .safeDrawingPadding()
        .padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            stringResource(R.string.channel_list), Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge, color = Buno.snow,
          )
          CloseButton(onClose)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Chips are keyed by each filter's string form.
          items(
            state.filters.size,
            key = ChannelOverlayItemKey({ f: Filter -> f.toString() }, state.filters),
            contentType = ChannelOverlayContentType(ChannelOverlayNullContentType, state.filters),
          ) { ChannelOverlayFilterChip(state.filters, state, chipFocus, isTv, onFilter)(this, it) }
        }
        // The key handler gets showEpg, navScope, chipFocus and guideNav, which lets keys on the
        // list reach the chips and the guide.
        LazyColumn(
          Modifier.onKeyEvent(ChannelOverlayKeyHandler(this, showEpg, navScope, chipFocus, guideNav)),
          state = listState,
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Cards are keyed by channel id, so a card keeps its state when the list is reordered.
          items(
            channels.size,
            key = ChannelOverlayIndexedKey({ _, c: Channel -> c.id }, channels),
            contentType = ChannelOverlayIndexedContentType(channels),
          ) { ChannelOverlayIndexedCard(channels, state, anchor, first, onOpen, onToggleFavorite, focused, isTv)(this, it) }
        }
      }
      // The guide column is composed only while there is a channel to show.
      if (showEpg) {
        // Keys inside the guide go to ChannelOverlayLeftKeyHandler, which holds the first card's
        // focus requester.
        Column(
          Modifier.weight(1f).onKeyEvent(ChannelOverlayLeftKeyHandler(this, first)),
          verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          Text(
            stringResource(R.string.guide) + " · " + guideCh?.name.orEmpty(),
            style = MaterialTheme.typography.titleLarge, color = Buno.snow,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
          )
          // Guide rows are keyed by programme start time.
          LazyColumn(state = guideState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
              programmes.size,
              key = ChannelOverlayItemKey({ p: Programme -> p.start }, programmes),
              contentType = ChannelOverlayContentType(ChannelOverlayNullContentType, programmes),
            ) {
              // Each row receives entryIdx and entry, the index and focus target used when the
              // guide is entered.
              GuideRowItem(programmes, it, state, guideCh, guideNav, programmes, entryIdx, entry, onArchive, onOpen)
            }
          }
        }
      }
    }
  }
}

// One guide row: start time, title (with progress while on air) and a mark for live, playing or
// archived.
@Composable
internal fun GuideRowContent(p: Programme, isLive: Boolean, isCurrent: Boolean, playable: Boolean, state: TvState) {
  // The start time is bright only while on air; the title is also bright when the programme can be
  // played from the archive.
  Row(
    Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Text(fmtTime(p.start), color = if (isLive) Buno.snow else Buno.haze, fontWeight = FontWeight.SemiBold)
    Column(Modifier.weight(1f)) {
      Text(
        p.title, color = if (isLive || playable) Buno.snow else Buno.haze,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      if (isLive) {
        Spacer(Modifier.height(4.dp))
        // The bar shows how far the programme has run at state.now.
        ProgressLine(p.progress(state.now))
      }
    }
    when {
      // The branches are checked in order, so a current programme that is also live shows only the
      // play mark.
      isCurrent -> Icon(Icons.Rounded.PlayArrow, stringResource(R.string.selected), Modifier.size(18.dp), tint = Buno.film)
      isLive -> Badge(stringResource(R.string.live), Buno.live, dot = true)
      playable -> Badge(stringResource(R.string.archive), Buno.panel2, Buno.gold)
    }
  }
}
