package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.BuyDto
import com.lanveren.tv.data.remote.BuyReq
import com.lanveren.tv.domain.model.Tariff

// Buys a tariff; a blank promo code is not sent.
internal suspend fun buyTariff(api: BunoApi, t: Tariff, method: String, promo: String?): BuyDto =
    api.buy(BuyReq(t.id, method, promo?.takeIf { it.isNotBlank() }))
