/*
 * Turns remote profile, link and device responses into domain models, running each API request
 * inside safeApi. Every method reads apis.api when it runs, and the class keeps no state between
 * calls. profile() fills in display fallbacks, while devices() and removeDevice() map device lists
 * the same way.
 */
package com.lanveren.tv.data.repository

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.safeApi
import com.lanveren.tv.domain.model.AppDevice
import com.lanveren.tv.domain.model.Card
import com.lanveren.tv.domain.model.Devices
import com.lanveren.tv.domain.model.Profile
import com.lanveren.tv.domain.model.Subscription
import com.lanveren.tv.domain.model.Tariff
import com.lanveren.tv.domain.repository.ProfileRepository

class ProfileRepositoryImpl(private val apis: ApiProvider) : ProfileRepository {

    override suspend fun profile(): Profile {
        val d = safeApi { apis.api.profile() }
        val name = listOfNotNull(d.user.firstName, d.user.lastName).joinToString(" ")
        // Display name falls back in order: joined first and last name, then "@username", then
        // iptvLogin, then "lanveren". Missing name parts are dropped, so first "Ann" with no last
        // name gives "Ann".
        val display = name.ifBlank { d.user.username?.let { "@$it" } ?: d.user.iptvLogin ?: "lanveren" }
        // An empty renewUrl falls back to a t.me link built from bot. A card label joins the
        // capitalised brand and last4, so brand "visa" with 4242 gives "Visa •••• 4242".
        return Profile(
            name = display,
            iptvLogin = d.user.iptvLogin,
            balanceCents = d.balanceCents,
            subscription = d.subscription?.let {
                // Missing subscription price or days fall back to the tariff's values, then to ""
                // and 30.
                Subscription(
                    tariffId = it.tariffId,
                    price = it.price ?: d.tariff?.price ?: "",
                    days = it.days ?: d.tariff?.days ?: 30,
                    expiresAt = it.expiresAt,
                    secondsLeft = it.secondsLeft,
                    state = it.state,
                )
            },
            active = d.active,
            bot = d.bot,
            renewUrl = d.renewUrl.ifBlank { "https://t.me/${d.bot}" },
            card = d.card?.let { Card("${it.brand.replaceFirstChar { c -> c.uppercase() }} •••• ${it.last4}", it.exp, it.autorenew) },
            email = d.user.email,
            telegram = d.user.telegram,
            tariffs = d.tariffs.map { Tariff(it.id, it.price, it.days) },
            payNewCard = d.payments.card,
            paySavedCards = d.payments.savedCards,
            payFree = d.payments.free,
        )
    }

    /**
     * Sends the target as a one-entry body {"to": to} and returns only the url from the response.
     */
    override suspend fun webLink(to: String): String = safeApi { apis.api.webLink(mapOf("to" to to)) }.url

    /**
     * Lets callers run any BunoApi request through the same safeApi wrapper.
     */
    override suspend fun <T> call(block: suspend (BunoApi) -> T): T = safeApi { block(apis.api) }

    override suspend fun devices(): Devices {
        val d = safeApi { apis.api.devices() }
        // A device counts as a TV only when its platform equals "android_tv" exactly.
        return Devices(d.limit, d.items.map { AppDevice(it.id, it.name, it.platform == "android_tv", it.current, it.lastSeen) })
    }

    override suspend fun removeDevice(id: String): Devices {
        // Returns the device list from the removal response, mapped the same way as devices().
        val d = safeApi { apis.api.removeDevice(id) }
        return Devices(d.limit, d.items.map { AppDevice(it.id, it.name, it.platform == "android_tv", it.current, it.lastSeen) })
    }
}
