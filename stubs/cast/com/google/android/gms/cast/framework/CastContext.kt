// Stand-in for Google Cast's CastContext and options (not the real library): CastContext reads the
// app's OptionsProvider from the manifest meta-data, puts the stand-in device on MediaRouter and
// owns the SessionManager.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.media.CastMediaOptions

class CastContext private constructor(app: Context) {
    internal val device: StandInDevice
    val sessionManager: SessionManager

    init {
        val name = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(OPTIONS_PROVIDER) ?: throw IllegalStateException("$OPTIONS_PROVIDER is not in the manifest")
        // Only getCastOptions is called, and only its receiver id is used; the Cast library also
        // reads the additional session providers and the media and stop-receiver options.
        val options = (Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(app)
        val category = CastMediaControlIntent.categoryForCast(options.receiverApplicationId)
        val router = MediaRouter.getInstance(app)
        device = StandInDevice(app, category).also(router::addProvider)
        sessionManager = SessionManager(router, MediaRouteSelector.Builder().addControlCategory(category).build())
    }

    companion object {
        private const val OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var shared: CastContext? = null

        /**
         * There is no thread check here, whereas the Cast library requires this call on the main
         * thread.
         */
        @JvmStatic fun getSharedInstance(context: Context): CastContext =
            shared ?: CastContext(context.applicationContext).also { shared = it }
    }
}

class CastOptions private constructor(
    val receiverApplicationId: String, val castMediaOptions: CastMediaOptions?,
    val stopReceiverApplicationWhenEndingSession: Boolean,
) {
    class Builder {
        private var receiverApplicationId = ""
        private var castMediaOptions: CastMediaOptions? = null
        private var stopReceiver = false
        fun setReceiverApplicationId(id: String) = apply { receiverApplicationId = id }
        fun setCastMediaOptions(options: CastMediaOptions) = apply { castMediaOptions = options }
        fun setStopReceiverApplicationWhenEndingSession(stop: Boolean) = apply { stopReceiver = stop }
        fun build() = CastOptions(receiverApplicationId, castMediaOptions, stopReceiver)
    }
}

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider
