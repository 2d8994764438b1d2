/*
 * Draws the home header as a lazy-list item: one row holding an optional logo, the home title, an
 * offline notice and a demo badge. The logo and badge depend on the constructor flags, and the
 * offline notice reads the TvState's offline field each time the item is composed.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanveren.tv.R
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.LogoMark
import com.lanveren.tv.ui.theme.Buno

class HomeTitleRow(private val side: Dp, private val logo: Boolean, private val state: TvState, private val demo: Boolean) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(Modifier.padding(horizontal = side), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (logo) LogoMark(32.dp)
            // Weight 1f gives the title all leftover width, pushing the offline notice and demo
            // badge to the row's end.
            Text(stringResource(R.string.nav_home), Modifier.weight(1f), color = Buno.snow, style = MaterialTheme.typography.headlineMedium)
            // The label is held to one line so a long translation cannot grow the header's height.
            if (state.offline) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Rounded.CloudOff, null, Modifier.size(18.dp), tint = Buno.gold)
                Text(stringResource(R.string.offline_cache), color = Buno.gold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            }
            // Dark text on gold keeps the badge readable against the gold accent.
            if (demo) Badge(stringResource(R.string.demo), Buno.gold, Buno.night)
        }
    }
}
