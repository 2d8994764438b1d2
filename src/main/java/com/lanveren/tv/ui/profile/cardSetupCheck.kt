/*
 * Queries a card setup's status, sending only its id in a map under the key "id".
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.CardSetupDto
import com.lanveren.tv.data.remote.InvoiceDto

internal suspend fun cardSetupCheck(api: BunoApi, dto: CardSetupDto): InvoiceDto = api.cardSetupCheck(mapOf("id" to dto.id))
