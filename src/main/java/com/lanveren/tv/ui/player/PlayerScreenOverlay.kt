/*
 * Connects the view model's actions to ChannelOverlay on the player screen. Each callback is
 * remembered, keyed on vm where it uses vm, so ChannelOverlay gets the same lambdas across
 * recompositions. The open, archive and close callbacks also set showList to false, which hides
 * the list after the action.
 */
package com.lanveren.tv.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Programme
import com.lanveren.tv.ui.home.TvState
import com.lanveren.tv.ui.home.TvViewModel

// The player screen's channel overlay, shown inside AnimatedVisibility.
// Opening a channel or archive entry, or closing, hides the list.
@Composable
internal fun AnimatedVisibilityScope.PlayerScreenOverlay(
  vm: TvViewModel,
  s: State<TvState>,
  showList: MutableState<Boolean>,
) {
  val state = s.value
  val onFilter = remember(vm) { vm::setFilter }
  val onOpen = remember(vm) { { c: Channel ->
    vm.open(c)
    showList.value = false
  } }
  val onFav: (Channel) -> Unit = remember(vm) { { c -> vm.toggleFavorite(c) } }
  val onProgrammes = remember(vm) { vm::programmes }
  // This callback has no key because it only touches showList, which is captured on the first
  // composition.
  val onClose = remember { { showList.value = false } }
  val onArchive = remember(vm) { { c: Channel, p: Programme ->
    vm.openArchive(c, p)
    showList.value = false
  } }
  ChannelOverlay(
    state = state,
    onFilter = onFilter,
    onOpen = onOpen,
    onToggleFavorite = onFav,
    onProgrammes = onProgrammes,
    onClose = onClose,
    onArchive = onArchive,
  )
}
