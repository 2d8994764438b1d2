package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.PricingWrapDto
import com.lanveren.tv.data.remote.PromoCheckReq

/** A blank or whitespace-only code is sent as null. */
suspend fun BunoApi.checkPromo(tariffId: Int, code: String?): PricingWrapDto =
    promoCheck(PromoCheckReq(tariffId, code?.ifBlank { null }))
