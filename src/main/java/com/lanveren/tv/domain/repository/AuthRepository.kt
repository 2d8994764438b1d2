package com.lanveren.tv.domain.repository

import com.lanveren.tv.domain.model.AppConfig
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.domain.model.DeviceCode

/**
 * Login, demo, session restore.
 */
interface AuthRepository {
    suspend fun restore()
    suspend fun loginWithPassword(login: String, password: String)
    suspend fun startDemo()
    suspend fun logout(remote: Boolean = true)
    /**
     * Plain properties, not suspend, so callers read them without waiting, unlike the calls above.
     */
    val isLoggedIn: Boolean
    val isDemo: Boolean

    // Device-code login: request a code, then poll its state.
    suspend fun requestCode(): DeviceCode
    /**
     * Pass the DeviceCode that requestCode() returned.
     */
    suspend fun pollCode(code: DeviceCode): CodeState

    suspend fun config(): AppConfig
}
