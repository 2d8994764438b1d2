package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.BunoApi

/** Access data. */
suspend fun BunoApi.fetchAccess(): AccessDto = access()
