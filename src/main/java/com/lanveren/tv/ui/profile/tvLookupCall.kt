/*
 * Sends the code to tvLookup as a one-entry map under key "code".
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.TvDto

internal suspend fun tvLookupCall(api: BunoApi, code: String): TvDto =
    api.tvLookup(mapOf("code" to code))
