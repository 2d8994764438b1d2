/*
 * Deletes a family profile by id, returning the API's FamilyProfilesDto unchanged.
 */
package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.FamilyProfilesDto

suspend fun BunoApi.deleteFamilyProfile(id: Int): FamilyProfilesDto = familyProfileDelete(id)
