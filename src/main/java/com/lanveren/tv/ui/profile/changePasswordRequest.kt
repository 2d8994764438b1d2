package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.PasswordDto

// Changes the password; the reply holds the new password.
internal suspend fun changePasswordRequest(api: BunoApi, body: Map<String, String>): PasswordDto = api.changePassword(body)
