package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.FamilyProfileReq
import com.lanveren.tv.data.remote.FamilyProfilesDto

// Creates a family profile; the colour cycles through the palette.
internal suspend fun createFamilyProfile(api: BunoApi, name: String, kids: Boolean, colors: List<String>, n: Int): FamilyProfilesDto =
    api.familyProfileCreate(FamilyProfileReq(name.trim(), kids, colors[n % colors.size]))
