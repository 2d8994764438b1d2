/*
 * Suspends on BunoApi.trial() and returns its TrialResultDto without changes.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.TrialResultDto

internal suspend fun startTrialCall(api: BunoApi): TrialResultDto = api.trial()
