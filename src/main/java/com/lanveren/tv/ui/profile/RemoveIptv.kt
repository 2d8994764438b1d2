package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.BunoApi

/** IPTV: remove by id. */
suspend fun BunoApi.removeIptv(id: String): AccessDto = iptvRemove(id)
