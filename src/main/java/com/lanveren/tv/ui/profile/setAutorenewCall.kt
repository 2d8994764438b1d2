package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AutorenewReq
import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.CardWrapDto

/** Toggle auto-renew on the saved card. */
internal suspend fun setAutorenewCall(api: BunoApi, on: Boolean): CardWrapDto =
    api.cardUpdate(AutorenewReq(on))
