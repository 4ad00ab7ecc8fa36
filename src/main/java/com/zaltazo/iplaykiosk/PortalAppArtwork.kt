package com.zaltazo.iplaykiosk

/**
 * These are per-package display overrides. By default there is no banner, no custom name and no
 * flags.
 */
data class PortalAppArtwork(
    val packageName: String,
    val customBannerEnabled: Boolean = false,
    val bannerImagePath: String = "",
    val customDisplayName: String = "",
    val featured: Boolean = false,
    val hot: Boolean = false
)
