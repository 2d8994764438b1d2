package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.BunoApi

/** Данные доступа. */
suspend fun BunoApi.fetchAccess(): AccessDto = access()
