/*
 * Changes the password, stores the one the server returns, and reports any API error.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.R
import com.lanveren.tv.data.remote.ApiException
import kotlinx.coroutines.flow.update

internal suspend fun ProfileViewModel.runChangePassword(manual: String?) {
    try {
        // Null requests a generated password; any other value is sent as the manual one.
        val body = if (manual == null) mapOf("mode" to "generate") else mapOf("mode" to "manual", "password" to manual)
        val r = repo.call { changePasswordRequest(it, body) }
        _state.update { it.copy(newPassword = r.password) }
        note(R.string.a_pw_done)
        loadExtra()
    } catch (e: ApiException) {
        fail(e)
    }
}
