/*
 * Serializable request body carrying one autorenew flag.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable data class AutorenewReq(val autorenew: Boolean)
