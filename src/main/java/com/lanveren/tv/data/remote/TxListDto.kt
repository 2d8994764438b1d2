package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

/** Envelope holding a list of transactions. */
@Serializable
data class TxListDto(val items: List<TxDto> = emptyList())
