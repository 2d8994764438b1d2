/*
 * Suspending wrapper that returns BunoApi.linkTelegram()'s WebLinkDto without any transformation.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.WebLinkDto

suspend fun BunoApi.fetchTelegramLink(): WebLinkDto = linkTelegram()
