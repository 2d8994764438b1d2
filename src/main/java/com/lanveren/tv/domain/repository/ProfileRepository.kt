/*
 * Declares suspending account calls: nullable profile and device lookups, device removal, a web
 * link, and a block run against BunoApi.
 */
package com.lanveren.tv.domain.repository

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.domain.model.Devices
import com.lanveren.tv.domain.model.Profile

/** Account screens. */
interface ProfileRepository {
    suspend fun profile(): Profile?
    suspend fun devices(): Devices?
    suspend fun webLink(to: String): String
    suspend fun removeDevice(id: String): Devices?
    suspend fun <T> call(block: suspend (BunoApi) -> T): T
}
