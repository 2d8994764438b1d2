package com.lanveren.tv.ui.home

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Process-wide LRU media cache for ad playback, stored in its own "ads" directory
 * under the app cache dir. Created lazily once and shared across callers.
 */
object AdCache {
    @Volatile private var cache: SimpleCache? = null

    operator fun get(ctx: Context): SimpleCache =
        cache ?: synchronized(this) {
            // Checked again under the lock so racing first calls build only one instance; a second
            // SimpleCache over the same folder throws.
            cache ?: SimpleCache(
                File(ctx.cacheDir, "ads"),
                LeastRecentlyUsedCacheEvictor(64L * 1024 * 1024), // 64 MB LRU
                StandaloneDatabaseProvider(ctx),
            ).also { cache = it }
        }
}
