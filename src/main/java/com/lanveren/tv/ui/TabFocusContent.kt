/*
 * Lays out a tab as a narrow column with its icon above a one-line label. Both colors are read
 * from the shared tab state on each recomposition, so the selected tab gets brighter tints than
 * the rest.
 */
package com.lanveren.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanveren.tv.ui.theme.Buno

/**
 * Focus-card content for a tab: icon on top, label below, width-capped
 * at 76dp. Colors follow whether [tab] is the selected tab.
 */
class TabFocusContent(
    private val tab: Tab,
    private val tabState: MutableState<Tab>,
) {
    @Composable
    fun Content(scope: BoxScope, focused: Boolean) {
        // Padding comes before the width, so the 76dp width applies inside it and the column takes
        // 84dp across, with 4dp on each side.
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .width(76.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                tab.icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = if (tab == tabState.value) Buno.film else Buno.mist,
            )
            // Long labels are cut to one line ending in an ellipsis rather than wrapping inside
            // the 76dp column.
            Text(
                stringResource(tab.label),
                color = if (tab == tabState.value) Buno.snow else Buno.haze,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
