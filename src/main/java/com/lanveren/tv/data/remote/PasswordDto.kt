/*
 * Serializable wrapper for one password string, which takes its default when decoded input omits
 * it.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PasswordDto(
    val password: String = "",
)
