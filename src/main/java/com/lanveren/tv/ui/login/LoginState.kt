/*
 * Holds the whole login screen state as one immutable value; by default no code is loaded, its
 * state is pending, and nothing is busy, failed or done.
 */
package com.lanveren.tv.ui.login

import com.lanveren.tv.domain.model.AppConfig
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.domain.model.DeviceCode

data class LoginState(
    val config: AppConfig = AppConfig(),
    val code: DeviceCode? = null,
    val codeState: CodeState = CodeState.PENDING,
    val codeError: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val limit: LimitInfo? = null,
    val done: Boolean = false,
)
