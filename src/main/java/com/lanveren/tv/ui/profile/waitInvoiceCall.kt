package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.InvoiceDto

/** Fetch the invoice with the given [id]. */
internal suspend fun waitInvoiceCall(api: BunoApi, id: Long): InvoiceDto =
    api.invoice(id)
