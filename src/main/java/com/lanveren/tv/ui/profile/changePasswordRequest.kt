package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.PasswordDto

// Смена пароля; ответ содержит новый пароль.
internal suspend fun changePasswordRequest(api: BunoApi, body: Map<String, String>): PasswordDto = api.changePassword(body)
