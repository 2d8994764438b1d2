/*
 * Holds one shared composable lambda that draws the player's close icon: a rounded close glyph
 * sized 18 dp, tinted white, with its accessibility text read from a string resource.
 */
package com.lanveren.tv.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanveren.tv.R

/**
 * As an object member, the lambda is a single instance that every caller shares.
 */
object ComposableSingletonsMainActivity {
  // The player's "close" icon.
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Close,
      contentDescription = stringResource(R.string.close_player),
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }
}
