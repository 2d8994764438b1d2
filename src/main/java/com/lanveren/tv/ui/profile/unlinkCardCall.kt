package com.lanveren.tv.ui.profile

import com.lanveren.tv.data.remote.BunoApi
import com.lanveren.tv.data.remote.CardWrapDto

/** Remove the saved card. */
internal suspend fun unlinkCardCall(api: BunoApi): CardWrapDto = api.cardDelete()
