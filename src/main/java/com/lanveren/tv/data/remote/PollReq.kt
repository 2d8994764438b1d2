/*
 * Serializable request body whose single string is sent under the key poll.
 */
package com.lanveren.tv.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PollReq(val poll: String)
