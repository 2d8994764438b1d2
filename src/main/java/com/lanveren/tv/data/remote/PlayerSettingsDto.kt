package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** Player settings as primitive values, split into global, account and device scopes. */
@Serializable
data class PlayerSettingsDto(
    val global: Map<String, JsonPrimitive> = emptyMap(),
    val account: Map<String, JsonPrimitive> = emptyMap(),
    val device: Map<String, JsonPrimitive> = emptyMap(),
)
