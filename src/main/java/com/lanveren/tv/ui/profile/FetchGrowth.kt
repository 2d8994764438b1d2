/*
 * Suspending wrapper that passes BunoApi.growth()'s GrowthDto straight through, untransformed.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.GrowthDto

suspend fun BunoApi.fetchGrowth(): GrowthDto = growth()
