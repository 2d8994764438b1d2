/*
 * Authenticates against the remote API by password login or by device code, and also offers a demo
 * mode and logout, keeping the session token in SessionStore. isLoggedIn and isDemo read the store
 * directly, so each save or clear shows up in them at once. Device-code login is one requestCode
 * call followed by repeated pollCode calls until a non-PENDING state comes back.
 */
package com.lanveren.tv.data.repository

import com.lanveren.tv.core.DeviceInfo
import com.lanveren.tv.data.local.SessionStore
import com.lanveren.tv.data.remote.DeviceDto
import com.lanveren.tv.data.remote.DeviceReq
import com.lanveren.tv.data.remote.LoginReq
import com.lanveren.tv.data.remote.PollReq
import com.lanveren.tv.data.remote.safeApi
import com.lanveren.tv.domain.model.AppConfig
import com.lanveren.tv.domain.model.CodeState
import com.lanveren.tv.domain.model.DeviceCode
import com.lanveren.tv.domain.repository.AuthRepository
import com.lanveren.tv.domain.repository.ChannelRepository

/**
 * Auth business rules: request/poll device codes, persist session, demo mode.
 */
class AuthRepositoryImpl(
    private val apis: ApiProvider,
    private val store: SessionStore,
    private val device: DeviceInfo,
    private val channels: ChannelRepository
) : AuthRepository {

    override val isLoggedIn: Boolean get() = store.token != null
    override val isDemo: Boolean get() = store.demo

    /**
     * Rebuilt from DeviceInfo on every access and attached to login and code requests.
     */
    private val dev get() = DeviceDto(device.id, device.name, device.platform, device.appVersion, device.prev)

    override suspend fun restore() {
        store.load()
    }

    // Falls back to the default config when the request fails.
    override suspend fun config(): AppConfig = runCatching {
        safeApi { apis.api.config() }
    }.map { d ->
        AppConfig(d.bot, d.tvUrl.removePrefix("https://"), d.deviceLimit, d.support)
    }.getOrDefault(AppConfig())

    override suspend fun loginWithPassword(login: String, password: String) {
        // The login is trimmed, but the password is sent exactly as typed.
        val res = safeApi { apis.api.login(LoginReq(login.trim(), password, dev)) }
        store.save(res.token)
    }

    override suspend fun requestCode(): DeviceCode {
        val res = safeApi { apis.api.code(DeviceReq(dev)) }
        // Expiry becomes an absolute time, so expiresIn 300 gives now + 300000 ms. The interval is
        // clamped to 2..10 seconds, so 1 becomes 2000 ms and 30 becomes 10000 ms.
        return DeviceCode(
            res.code,
            res.poll,
            System.currentTimeMillis() + res.expiresIn * 1000L,
            (res.interval.coerceIn(2, 10) * 1000).toLong(),
            res.qr,
            res.url,
        )
    }

    override suspend fun pollCode(code: DeviceCode): CodeState {
        // Expiry is checked locally first, so no request is sent once the code has lapsed.
        if (System.currentTimeMillis() > code.expiresAtMs) return CodeState.EXPIRED
        val r = safeApi { apis.api.poll(PollReq(code.poll)) }
        // A returned token wins over any status and is saved, while an unknown status counts as
        // PENDING.
        return r.token?.let {
            store.save(it)
            CodeState.APPROVED
        } ?: when (r.status) {
            "opened" -> CodeState.OPENED
            "expired" -> CodeState.EXPIRED
            "denied" -> CodeState.DENIED
            else -> CodeState.PENDING
        }
    }

    override suspend fun startDemo() {
        store.save("demo", demo = true)
    }

    override suspend fun logout(remote: Boolean) {
        // A failed remote logout is swallowed, so local session and channel data are cleared
        // either way.
        if (remote) runCatching { safeApi { apis.api.logout() } }
        store.clear()
        channels.wipe()
    }
}
