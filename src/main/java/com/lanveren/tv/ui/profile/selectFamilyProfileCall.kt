package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.FamilyProfilesDto

/** Select a family profile by [id]; returns the family profiles from the backend. */
internal suspend fun selectFamilyProfileCall(api: BunoApi, id: Int): FamilyProfilesDto =
    api.familyProfileSelect(id)
