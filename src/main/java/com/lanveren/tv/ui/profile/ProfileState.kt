package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.AccessDto
import com.lanveren.tv.data.remote.FamilyProfilesDto
import com.lanveren.tv.data.remote.GrowthDto
import com.lanveren.tv.data.remote.TxDto
import com.lanveren.tv.domain.model.Devices
import com.lanveren.tv.domain.model.Profile

/**
 * Immutable state the host renders from. A default instance has loading set to true and every
 * loaded field null, so it can stand as the state before any data arrives.
 */
data class ProfileState(
    val profile: Profile? = null,
    val devices: Devices? = null,
    val error: String? = null,
    val loading: Boolean = true,
    val access: AccessDto? = null,
    val accessError: String? = null,
    /** Transaction history; null until loaded. */
    val txs: List<TxDto>? = null,
    val busy: Boolean = false,
    val waiting: Int? = null,
    /** Payment QR to show; null when there is none. */
    val qr: PayQr? = null,
    /** A password for the host to show; null when there is none. */
    val newPassword: String? = null,
    val tv: TvCode = TvCode(),
    /** Message for the host to show; null when there is none. */
    val note: Note? = null,
    /** Null until loaded. */
    val growth: GrowthDto? = null,
    /** Null until loaded. */
    val family: FamilyProfilesDto? = null,
)
