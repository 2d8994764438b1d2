package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.BunoApi

/** IPTV: reset. */
suspend fun BunoApi.resetIptv(): AccessDto = iptvReset()
