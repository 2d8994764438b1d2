/*
 * Starts card linking by asking the server for a new card setup.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.CardSetupDto

internal suspend fun requestCardSetup(api: BunoApi): CardSetupDto = api.cardSetup()
