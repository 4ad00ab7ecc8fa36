/*
 * Sets the given state to a drawable loaded from the item's icon URL on the IO dispatcher, passing
 * 128, or to null when the URL is blank or loading throws.
 */
package com.zaltazo.iplaykiosk

import android.graphics.drawable.Drawable

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAppIcon(
    drawableState: MutableState<Drawable?>,
    item: AdminActivity.AppInstallerItem,
    activity: AdminActivity
) {
    drawableState.value = if (item.iconUrl.isBlank()) {
        null
    } else {
        withContext(Dispatchers.IO) {
            runCatching {
                activity.loadDrawableFromUrl(item.iconUrl, 128)
            }.getOrNull()
        }
    }
}
