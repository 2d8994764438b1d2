/*
 * Draws one channel row in the overlay list: the number, the logo, the name and, when a programme
 * is given, its title with a progress line measured at tvState.now. The trailing star depends on
 * isTv. TV shows a static star only for favourites, while other devices get a clickable star that
 * passes the channel to onFav. The caller supplies the BoxScope and focus flag when it invokes the
 * row.
 */
package com.lanveren.tv.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.ui.components.ChannelLogo
import com.lanveren.tv.ui.components.ProgressLine
import com.lanveren.tv.ui.home.TvState
import com.lanveren.tv.ui.theme.Buno

internal class ChannelRowContent(
    private val channel: Channel,
    private val isTv: Boolean,
    private val fav: Boolean,
    private val onFav: (Channel) -> Unit,
    private val programme: Programme?,
    private val tvState: TvState,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope, focused: Boolean) {
        with(scope) {
        Row(
            Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A fixed 34 dp width keeps names lined up across rows whatever the digit count, and
            // maxLines = 1 stops a wide number from wrapping.
            Text("${channel.num}", Modifier.width(34.dp), color = Buno.haze, maxLines = 1)
            ChannelLogo(channel.name, channel.logo, Modifier.size(44.dp), 14, channel.logoBg)
            // weight(1f) gives this column the width left after the number, the logo, the star and
            // the 10 dp gaps, so long names ellipsize rather than push the star off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    channel.name, color = Buno.snow, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Without a programme only the name is drawn, so the row has no title and no
                // progress line.
                if (programme != null) {
                    Text(
                        programme.title, color = Buno.haze, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    ProgressLine(programme.progress(tvState.now))
                }
            }
            // On TV the star is display-only, with no click target, and non-favourites get nothing
            // in this slot.
            if (isTv) {
                if (fav) Icon(
                    Icons.Rounded.Star, contentDescription = null,
                    tint = Buno.gold, modifier = Modifier.size(16.dp),
                )
            } else {
                // remember keyed on onFav and channel keeps one click object across recompositions
                // and builds a new one when either changes, so the click never uses a stale
                // channel.
                IconButton(onClick = remember(onFav, channel) { FavoriteToggleAction(onFav, channel) }) {
                    Icon(
                        if (fav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                        contentDescription = stringResource(
                            if (fav) R.string.remove_fav else R.string.add_fav,
                        ),
                        tint = if (fav) Buno.gold else Buno.haze,
                    )
                }
            }
        }
        }
    }
}
