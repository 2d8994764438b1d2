package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.BunoApi

/** IPTV: сброс. */
suspend fun BunoApi.resetIptv(): AccessDto = iptvReset()
