/*
 * Runs the TV login screen. On creation it loads the backend config and requests a pairing code,
 * then polls the auth service until the code is approved, expires or is denied, or until a
 * device-limit or non-network error occurs. Password login and demo start are other ways in, and
 * each sets done when it succeeds. Every result goes into the single LoginState flow through copy
 * updates. Cancelling pollJob keeps at most one polling loop alive.
 */
package com.lanveren.tv.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanveren.tv.data.remote.ApiException
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.CodeState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    /**
     * Holds the current polling coroutine so that newCode and demo can cancel it.
     */
    private var pollJob: Job? = null
    private val auth = ServiceLocator.auth
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state

    init {
        // Load the backend config (device limit, etc.)
        viewModelScope.launch {
            // Runs alongside newCode, so showLimit may read the config before this update arrives.
            _state.update { it.copy(config = auth.config()) }
        }
        newCode()
    }

    // ---------- Code pairing ----------

    /** Requests a new code and starts polling for approval. */
    fun newCode() {
        pollJob?.cancel()
        // Resetting to PENDING gives dismissLimit a fresh pairing to check.
        _state.update { it.copy(code = null, codeError = null, codeState = CodeState.PENDING) }
        pollJob = viewModelScope.launch {
            val code = try {
                auth.requestCode()
            } catch (e: ApiException) {
                _state.update { it.copy(codeError = e.code) }
                return@launch
            }
            _state.update { it.copy(code = code) }

            // Poll for approval every `intervalMs` ms.
            while (true) {
                // The wait comes before each poll, so the first poll happens one interval after
                // the code appears.
                delay(code.intervalMs)
                try {
                    val st = auth.pollCode(code)
                    _state.update { it.copy(codeState = st) }
                    when (st) {
                        CodeState.APPROVED -> {
                            _state.update { it.copy(done = true) }
                            return@launch
                        }
                        // Polling stops, and codeState keeps EXPIRED or DENIED until newCode is
                        // called.
                        CodeState.EXPIRED, CodeState.DENIED -> return@launch
                        else -> Unit
                    }
                } catch (e: ApiException) {
                    if (e.code == "device_limit") { showLimit(e); return@launch }
                    // Network errors fall through, and the loop retries after the next delay.
                    if (!e.isNetwork) { _state.update { it.copy(codeError = e.code) }; return@launch }
                }
            }
        }
    }

    /** Registers a DEMO without login/password and goes straight in. */
    fun demo() = viewModelScope.launch {
        pollJob?.cancel()
        auth.startDemo()
        _state.update { it.copy(done = true) }
    }

    // ---------- Login / password ----------

    fun loginPassword(login: String, password: String) {
        // Blank input is rejected without any network call.
        if (login.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "bad_credentials") }; return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                auth.loginWithPassword(login, password)
                _state.update { it.copy(busy = false, done = true) }
            } catch (e: ApiException) {
                // Shows the limit notice and also sets error.
                if (e.code == "device_limit") showLimit(e)
                _state.update { it.copy(busy = false, error = e.code) }
            }
        }
    }

    // ---------- Device limit ----------

    private fun showLimit(e: ApiException) {
        _state.update {
            it.copy(limit = LimitInfo(
                limit = e.details?.limit ?: it.config.deviceLimit,
                devices = e.details?.devices ?: emptyList(),
            )
            )
        }
    }

    /** Closes the device-limit notice and resumes code pairing. */
    fun dismissLimit() {
        _state.update { it.copy(limit = null, error = null) }
        // Requests a new code if none is pending or polling has already stopped.
        if (_state.value.code == null || _state.value.codeState != CodeState.PENDING) newCode()
        else if (pollJob?.isActive == false) newCode()
    }
}
