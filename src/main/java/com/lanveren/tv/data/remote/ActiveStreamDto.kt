package com.lanveren.tv.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Voce di uno stream attivo. Tutti i campi hanno un default, quindi quelli
 * mancanti nel JSON vengono lasciati vuoti.
 */
@Serializable
data class ActiveStreamDto(
    val lease: String = "",
    val device: String = "",
    val platform: String = "",
    @SerialName("channel_id") val channelId: Int? = null,
    val channel: String = "",
    val since: Long = 0, // 0 se mancante
    @SerialName("this") val `this`: Boolean = false,
)
