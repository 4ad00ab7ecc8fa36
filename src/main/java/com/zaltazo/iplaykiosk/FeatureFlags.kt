/*
 * Reads kiosk feature switches and a sync interval from a properties asset bundled with the app.
 * The asset is loaded once into a shared cache, and every accessor reads from that same Properties
 * object. A DISABLE_ key turns its feature off only when its trimmed value equals "true" in any
 * letter case, so any other value or an absent key leaves the feature on.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import java.util.Properties

object FeatureFlags {
    private const val ASSET_NAME = "feature_flags.properties"
    private const val KEY_DISABLE_NETFLIX = "DISABLE_NETFLIX"
    private const val KEY_DISABLE_LIVE_TV = "DISABLE_LIVE_TV"
    private const val KEY_DISABLE_SMART_CHARGING = "DISABLE_SMART_CHARGING"
    private const val KEY_CLOUD_USER_TIME_SYNC_MINUTES = "CLOUD_USER_TIME_SYNC_MINUTES"

    @Volatile
    private var cached: Properties? = null

    /**
     * The unlocked volatile read skips the lock once loading is done, and the second check inside
     * synchronized stops two threads from both loading the asset.
     */
    private fun load(context: Context): Properties {
        cached?.let { return it }
        return synchronized(this) {
            cached ?: Properties().also { props ->
                // A missing or unreadable asset leaves every flag at its default.
                runCatching {
                    context.assets.open(ASSET_NAME).use { input ->
                        props.load(input)
                    }
                }
                cached = props
            }
        }
    }

    fun isNetflixEnabled(context: Context): Boolean {
        val disabled = load(context).getProperty(KEY_DISABLE_NETFLIX)
            ?.trim()
            .orEmpty()
            .equals("true", ignoreCase = true)
        return !disabled
    }

    fun isLiveTvEnabled(context: Context): Boolean {
        val disabled = load(context).getProperty(KEY_DISABLE_LIVE_TV)
            ?.trim()
            .orEmpty()
            .equals("true", ignoreCase = true)
        return !disabled
    }

    fun isSmartChargingEnabled(context: Context): Boolean {
        val disabled = load(context).getProperty(KEY_DISABLE_SMART_CHARGING)
            ?.trim()
            .orEmpty()
            .equals("true", ignoreCase = true)
        return !disabled
    }

    fun cloudUserTimeSyncMinutes(context: Context): Long {
        val props = load(context)
        val raw = props.getProperty(KEY_CLOUD_USER_TIME_SYNC_MINUTES)
            ?.trim()
            .orEmpty()
            .toLongOrNull()
        if (raw != null) {
            // Values are clamped to 1..60, so "0" gives 1 and "90" gives 60, while a missing or
            // non-numeric value falls back to 3.
            return raw.coerceIn(1L, 60L)
        }
        return 3L
    }
}
