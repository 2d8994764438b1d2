package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.TvDto

/** Approve the TV-shown [code]. */
internal suspend fun tvApproveCall(api: BunoApi, code: String): TvDto =
    api.tvApprove(mapOf("code" to code))
