/*
 * Serializable profile payload; only name must be given, and kids defaults to false.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FamilyProfileReq(
    val name: String,
    val kids: Boolean = false,
    val color: String = "",
)
