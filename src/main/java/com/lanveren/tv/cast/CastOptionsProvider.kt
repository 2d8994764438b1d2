package com.lanveren.tv.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions

/** Cast options on the phone: Google's Default Media Receiver
 * (CC1AD845) and a notification that opens MainActivity. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val media = CastMediaOptions.Builder()
            .setNotificationOptions(
                NotificationOptions.Builder()
                    .setTargetActivityClassName("com.lanveren.tv.ui.MainActivity")
                    .build()
            )
            .build()
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setCastMediaOptions(media)
            // Ending the session stops the receiver app.
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }
    /**
     * null means no extra session providers, so only Cast sessions exist.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
