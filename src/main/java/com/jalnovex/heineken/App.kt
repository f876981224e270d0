package com.jalnovex.heineken

import android.app.Application
import android.content.Context
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache

class App: Application() {

    companion object {
        val DEBUGGING = false
        val IN_DEVELOPMENT_ENVIRONMENT = true

        /**
         * 1024 * 1024 = 1048576 bytes; BYTES_IN_1_GIGA is 1024 of these, 1073741824 bytes.
         */
        const val BYTES_IN_1_MEGA = 1048576L
        const val BYTES_IN_1_GIGA = BYTES_IN_1_MEGA * 1024L

        /**
         * Assigned in onCreate; reading it, or APP_FILES_DIR, before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set
        val APP_FILES_DIR by lazy { appContext.filesDir.path }

        /* ExoPlayer caching. */

        /// The ExoPlayer cache size. 16GB.
        var exoPlayerCacheSize: Long = BYTES_IN_1_GIGA * 16

        /// The LRU cache that evicts files from ExoPlayer cache when limit reached. Default size set above.
        lateinit var leastRecentlyUsedCacheEvictor: LeastRecentlyUsedCacheEvictor

        /// The DB provider for ExoPlayer cache.
        lateinit var exoDatabaseProvider: ExoDatabaseProvider

        /// The ExoPlayer cache.
        lateinit var exoPlayerSimpleCache: SimpleCache
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext

        /* ExoPlayer caching. */

        leastRecentlyUsedCacheEvictor = LeastRecentlyUsedCacheEvictor(exoPlayerCacheSize)
        exoDatabaseProvider = ExoDatabaseProvider(this)
        // The evictor gets exoPlayerCacheSize as it is here, so later changes to that var do not
        // resize the cache. SimpleCache locks cacheDir, so only one instance may use it.
        exoPlayerSimpleCache = SimpleCache(cacheDir, leastRecentlyUsedCacheEvictor, exoDatabaseProvider)
    }
}
