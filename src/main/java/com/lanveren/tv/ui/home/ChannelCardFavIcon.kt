/*
 * Shows a channel card's favourite star. When fav is true it is a filled gold star labelled with
 * the remove string; otherwise it is an outlined, haze-tinted star labelled with the add string.
 */
package com.lanveren.tv.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanveren.tv.R
import com.lanveren.tv.ui.theme.Buno

internal class ChannelCardFavIcon(private val fav: Boolean) {
    @Composable
    operator fun invoke() {
        // The second argument is the content description, so the spoken label changes along with
        // the icon.
        Icon(
            if (fav) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            stringResource(if (fav) R.string.remove_fav else R.string.add_fav),
            tint = if (fav) Buno.gold else Buno.haze,
        )
    }
}
