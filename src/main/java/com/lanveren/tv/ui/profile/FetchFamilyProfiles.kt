package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.FamilyProfilesDto

/** Family profiles. */
suspend fun BunoApi.fetchFamilyProfiles(): FamilyProfilesDto = familyProfiles()
