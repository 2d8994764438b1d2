package com.lanveren.tv.ui.player

import androidx.compose.runtime.MutableState
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.ui.home.TvViewModel

// Re-checks whether the profile is active. If it is, refreshes and retries
// playback; otherwise flags it as not started yet. A failed check counts as
// not active, and `checking` is always reset.
internal suspend fun checkActiveProfile(
  vm: TvViewModel,
  checking: MutableState<Boolean>,
  notYet: MutableState<Boolean>,
) {
  checking.value = true
  // Any exception from the profile lookup is caught and read as inactive, so it never reaches the
  // caller.
  val active = runCatching { ServiceLocator.profile.profile()?.active == true }
    .getOrDefault(false)
  checking.value = false
  if (!active) {
    notYet.value = true
  } else {
    // Active: refresh, then retry playback.
    vm.refresh()
    vm.retry()
  }
}
