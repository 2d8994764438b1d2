package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.TxListDto

/** Transaction history. */
suspend fun BunoApi.fetchTransactions(): TxListDto = transactions()
