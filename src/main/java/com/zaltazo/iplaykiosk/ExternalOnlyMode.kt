/*
 * Writes a fixed set of SecurePrefs values that select the "vendo" production type with the
 * external timer. It turns off the internal and centralize charging options, ends any centralized
 * session, and blanks the cloud user and session owner.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import com.zaltazo.iplaykiosk.data.SecurePrefs

/** Forces the external VENDO timer and clears internal and centralized session state. */
object ExternalOnlyMode {
    /**
     * Every call writes the same values, so repeating it changes nothing further.
     */
    fun enforce(context: Context) {
        SecurePrefs.setString(context, "production_type", "vendo")
        SecurePrefs.setString(context, "vendo_timer_mode", "external")
        SecurePrefs.setBool(context, "smart_charging_internal_enabled", false)
        SecurePrefs.setBool(context, "smart_charging_centralize_enabled", false)
        SecurePrefs.setString(context, "cloud_active_username", "")
        SecurePrefs.setString(context, "cloud_active_full_name", "")
        SecurePrefs.setBool(context, "centralize_session_active", false)
        SecurePrefs.setString(context, "centralize_session_owner", "")
        SecurePrefs.setBool(context, "internal_foreground_timer_visible", false)
        SecurePrefs.setBool(context, "insert_coin_dialog_visible", false)
    }
}
