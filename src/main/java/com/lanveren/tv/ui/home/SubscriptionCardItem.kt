/*
 * Wraps SubscriptionCard as a lazy list item, handing it days, side and onProfile unchanged.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** List item that shows the subscription card. */
internal class SubscriptionCardItem(
 private val days: Int,
 private val side: Dp,
 private val onProfile: () -> Unit,
 ) {
 @Composable
 operator fun invoke(scope: LazyItemScope) {
 SubscriptionCard(days, side, onProfile)
 }
}
