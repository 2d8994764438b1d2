package com.lanveren.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanveren.tv.data.remote.SessionEvent
import com.lanveren.tv.data.remote.SessionEvents
import com.lanveren.tv.di.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
  private val auth = ServiceLocator.auth
  private val _gate = MutableStateFlow(Gate.LOADING)
  val gate: StateFlow<Gate> = _gate

  init {
    viewModelScope.launch {
      // Restore the session BEFORE showing any screen.
      auth.restore()
      // Runs before the gate leaves LOADING, so neither LOGIN nor MAIN is shown until playback
      // data has been loaded.
      ServiceLocator.playback.load()
      _gate.value = if (auth.isLoggedIn) Gate.MAIN else Gate.LOGIN
    }
    // Forced end of the session (not in demo, only from the main screen); the screen
    // shown depends on the reason.
    viewModelScope.launch {
      SessionEvents.events.collect { event ->
        if (auth.isDemo || _gate.value != Gate.MAIN) return@collect
        // Unlike the user-initiated logout below, the server is not notified.
        auth.logout(remote = false)
        ServiceLocator.playback.wipe()
        _gate.value =
          when (event) {
            SessionEvent.REVOKED -> Gate.REVOKED
            SessionEvent.BLOCKED -> Gate.BLOCKED
            SessionEvent.EXPIRED -> Gate.LOGIN
          }
      }
    }
  }

  fun loggedIn() {
    _gate.value = Gate.MAIN
  }

  fun toLogin() {
    _gate.value = Gate.LOGIN
  }

  /**
   * Returns the Job so callers can join it and wait until the gate is LOGIN.
   */
  fun logout(): Job =
    viewModelScope.launch {
      auth.logout(remote = true)
      // The next subscriber must see nothing of the previous one.
      ServiceLocator.playback.wipe()
      _gate.value = Gate.LOGIN
    }
}
