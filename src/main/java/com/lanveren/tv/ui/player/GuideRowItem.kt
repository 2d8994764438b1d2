/*
 * Renders one programme row of a channel guide list in one of three forms: a card that plays the
 * programme from the archive, a tinted card that switches to the live channel, or a plain box that
 * is tinted only when the programme is live. The row chosen as the entry also gets the shared
 * focus requester.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.home.TvState
import com.lanveren.tv.ui.theme.Buno

@Composable
internal fun LazyItemScope.GuideRowItem(
    items: List<Programme>, i: Int, state: TvState, channel: Channel?,
    nav: GuideNav?, shownList: List<Programme>, entryIdx: Int,
    entry: FocusRequester,
    onArchive: (Channel, Programme) -> Unit, onLive: ((Channel) -> Unit)?,
) {
    val p = items[i]
    val isLive = p.isNow(state.now)
    // Needs a channel, so with a null channel neither card branch can match and the row falls
    // through to the plain box.
    val playable = channel != null && channel.inArchive(p, state.now)
    val isCurrent = state.archive?.start == p.start && state.current?.id == channel?.id
    val itemContent = @Composable {
      GuideRowContent(p, isLive, isCurrent, playable, state)
    }
    // focusRequester only ever on the entry item
    val isEntry = nav != null && shownList.indexOf(p) == entryIdx
    val itemMod = Modifier.fillMaxWidth().then(if (isEntry) Modifier.focusRequester(entry) else Modifier)
    // The branches are checked in order, so a live programme that is also in the archive becomes
    // an archive card, not a live one.
    when {
      playable && channel != null -> FocusCard(
        onClick = { onArchive(channel, p) }, modifier = itemMod,
        shape = RoundedCornerShape(10.dp), selected = isCurrent, content = { itemContent() },
      )
      isLive && channel != null && onLive != null -> FocusCard(
        onClick = { onLive(channel) }, modifier = itemMod,
        shape = RoundedCornerShape(10.dp),
        containerColor = Buno.film.copy(alpha = 0.16f), content = { itemContent() },
      )
      else -> Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(
          if (isLive) Buno.film.copy(alpha = 0.16f) else Color.Transparent,
        ),
      ) { itemContent() }
    }
}
