/*
 * Describes one app by package; displayLabel defaults to label, other extras empty.
 */
package com.zaltazo.iplaykiosk.model

import android.graphics.drawable.Drawable

data class AppEntry(
    val label: String,
    val packageName: String,
    val icon: Drawable?,
    val displayLabel: String = label,
    val bannerImagePath: String = "",
    val categoryLabel: String = "",
)
