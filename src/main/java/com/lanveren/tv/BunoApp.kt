/*
 * Sets up app-wide services at process start and supplies Coil's image loader, which reuses
 * ServiceLocator.mediaClient and on TV drops crossfade and decodes posters as RGB565.
 */
package com.lanveren.tv

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.lanveren.tv.cast.CastManager
import com.lanveren.tv.core.CrashReporter
import com.lanveren.tv.di.ServiceLocator

class BunoApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Runs before the Cast setup and newImageLoader, both of which read ServiceLocator.device.
        ServiceLocator.init(this)
        CrashReporter.install(this)
        CastManager.init(this, ServiceLocator.device.isTv)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient { ServiceLocator.mediaClient }
            // No crossfade on TV.
            .crossfade(!ServiceLocator.device.isTv)
            .allowRgb565(ServiceLocator.device.isTv)         // half the RAM per poster
            .respectCacheHeaders(false) // ignore the server's cache headers
            .build()
}
