/*
 * Defines the navigation sections, each pairing a rounded Material icon with a string resource id
 * used as its label.
 */
package com.lanveren.tv.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanveren.tv.R

/** The 5 navigation sections. */
enum class Tab(
  val icon: ImageVector,
  @param:StringRes val label: Int,
) {
  /**
   * Declaration order sets ordinals and the entries order, so HOME is 0 and SETTINGS is 4;
   * reordering shifts both.
   */
  HOME(Icons.Rounded.Home, R.string.nav_home),
  CHANNELS(Icons.Rounded.LiveTv, R.string.nav_channels),
  PLAN(Icons.Rounded.CreditCard, R.string.nav_plan),
  ACCESS(Icons.Rounded.Devices, R.string.nav_access),
  SETTINGS(Icons.Rounded.Settings, R.string.nav_settings),
}
