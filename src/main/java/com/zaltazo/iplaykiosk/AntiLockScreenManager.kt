/*
 * Keeps a device-owner policy for any screen-lock credential on the device, in one of three modes
 * stored in SecurePrefs. Off and Prevent toggle the DISALLOW_CONFIG_CREDENTIALS restriction and
 * discard any stored reset token. Clear enrolls a 32-byte reset-password token through
 * DevicePolicyManager and keeps it as Base64 in SecurePrefs. Once Clear is active, debounced
 * external-power samples arrive through onDirectExternalPowerSample, and a confirmed unplug resets
 * the credential with that token. Every policy call first checks for Device Owner status, and
 * failures are logged with force so they are recorded even when logging is off.
 */
package com.zaltazo.iplaykiosk

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import android.util.Base64
import com.zaltazo.iplaykiosk.data.SecurePrefs
import java.security.SecureRandom

object AntiLockScreenManager {
    const val MODE_CLEAR = "clear"
    const val MODE_PREVENT = "prevent"
    const val MODE_OFF = "off"

    /**
     * KEY_POWER_OBSERVED marks whether a baseline power sample has been recorded since Clear was
     * last armed, and KEY_LAST_POWER_PRESENT holds the last sampled state.
     */
    private const val KEY_MODE = "anti_lock_screen_mode"
    private const val KEY_RESET_TOKEN = "anti_lock_screen_reset_token"
    private const val KEY_POWER_OBSERVED = "anti_lock_power_observed"
    private const val KEY_LAST_POWER_PRESENT = "anti_lock_last_confirmed_power_present"

    private fun dpm(context: Context): DevicePolicyManager? {
        return context.getSystemService(DevicePolicyManager::class.java)
    }

    private fun admin(context: Context): ComponentName {
        return ComponentName(context, KioskDeviceAdminReceiver::class.java)
    }

    private fun owner(context: Context): Boolean {
        return dpm(context)?.isDeviceOwnerApp(context.packageName) == true
    }

    fun mode(context: Context): String {
        // Falls back to MODE_OFF both when the key is unset and when SecurePrefs returns null, so
        // callers never get null.
        return SecurePrefs.getString(context, KEY_MODE, MODE_OFF) ?: MODE_OFF
    }

    fun isOwner(context: Context): Boolean = owner(context)

    /**
     * Returns false instead of throwing when the app is not Device Owner or the
     * DevicePolicyManager call fails.
     */
    fun tokenIsActive(context: Context): Boolean {
        if (!owner(context)) return false
        return runCatching {
            dpm(context)!!.isResetPasswordTokenActive(admin(context))
        }.getOrDefault(false)
    }

    fun hasExistingCredential(context: Context): Boolean {
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguard.isDeviceSecure
    }

    /**
     * Returns "ready", "confirmation_required" or a readable error message. A token already stored
     * is reused, so a retry after "confirmation_required" registers the same bytes again rather
     * than a new token.
     */
    fun prepareClearMode(context: Context): String {
        if (!owner(context)) return "Device Owner required"
        return try {
            // Only switch to Clear mode when Android reports the stored token as active.
            if (tokenIsActive(context) && loadToken(context) != null) {
                // Clearing the observed flag makes the next power sample only a baseline, so
                // arming Clear never counts as an immediate disconnect.
                SecurePrefs.setBool(context, KEY_POWER_OBSERVED, false)
                SecurePrefs.setString(context, KEY_MODE, MODE_CLEAR)
                return "ready"
            }

            val token = loadToken(context) ?: ByteArray(32).also {
                SecureRandom().nextBytes(it)
            }
            // When this returns false, nothing is written, so any previously stored token is kept.
            val activated = dpm(context)!!.setResetPasswordToken(admin(context), token)
            if (!activated) return "Android rejected recovery-token setup"

            // The token is saved before the activation check so that finishConfirmation can find
            // it once Android reports it active.
            val encoded = Base64.encodeToString(token, Base64.NO_WRAP)
            SecurePrefs.setString(context, KEY_RESET_TOKEN, encoded)

            if (tokenIsActive(context)) {
                SecurePrefs.setBool(context, KEY_POWER_OBSERVED, false)
                SecurePrefs.setString(context, KEY_MODE, MODE_CLEAR)
                "ready"
            } else {
                // Until the token is active the mode stays Off, so power samples are ignored and
                // finishConfirmation must complete the switch.
                SecurePrefs.setString(context, KEY_MODE, MODE_OFF)
                "confirmation_required"
            }
        } catch (e: Exception) {
            AppLogger.logError(
                context,
                "AntiLock",
                "Token enrollment failed: ${e.javaClass.simpleName}",
                force = true
            )
            "Recovery setup failed: ${e.javaClass.simpleName}"
        }
    }

    /**
     * Succeeds only when Android reports the token active and a stored token of at least 32 bytes
     * exists, then arms power tracking the same way prepareClearMode does.
     */
    fun finishConfirmation(context: Context): Boolean {
        val active = tokenIsActive(context) && loadToken(context) != null
        if (!active) return false
        SecurePrefs.setBool(context, KEY_POWER_OBSERVED, false)
        SecurePrefs.setString(context, KEY_MODE, MODE_CLEAR)
        return true
    }

    fun selectMode(context: Context, next: String): String {
        // For Clear, the credential restriction is lifted first; if that fails, token setup is not
        // attempted; once it is lifted, the stored mode reads Off until prepareClearMode arms Clear.
        // Any value other than the three modes is rejected.
        if (next == MODE_CLEAR) {
            if (!disablePreventRestriction(context)) {
                return "Could not remove credential restriction"
            }
            SecurePrefs.setString(context, KEY_MODE, MODE_OFF)
            return prepareClearMode(context)
        }

        if (next != MODE_OFF && next != MODE_PREVENT) return "Invalid selection"
        if (!owner(context)) return "Device Owner required"

        return try {
            val manager = dpm(context)!!
            if (next == MODE_PREVENT) {
                manager.addUserRestriction(admin(context), UserManager.DISALLOW_CONFIG_CREDENTIALS)
            } else {
                manager.clearUserRestriction(admin(context), UserManager.DISALLOW_CONFIG_CREDENTIALS)
            }
            SecurePrefs.setString(context, KEY_MODE, next)
            // Switching to Off or Prevent revokes the reset token, ignoring a failure to revoke,
            // and the stored copy is blanked so loadToken returns null afterwards.
            runCatching { manager.clearResetPasswordToken(admin(context)) }
            SecurePrefs.setString(context, KEY_RESET_TOKEN, "")
            "ready"
        } catch (e: Exception) {
            AppLogger.logError(
                context,
                "AntiLock",
                "Policy update failed: ${e.javaClass.simpleName}",
                force = true
            )
            "Policy update failed: ${e.javaClass.simpleName}"
        }
    }

    fun disablePreventRestriction(context: Context): Boolean {
        if (!owner(context)) return false
        return runCatching {
            dpm(context)!!.clearUserRestriction(admin(context), UserManager.DISALLOW_CONFIG_CREDENTIALS)
            true
        }.getOrDefault(false)
    }

    /**
     * Returns null for a missing or blank value, invalid Base64, or fewer than 32 bytes; the
     * return inside runCatching exits loadToken directly.
     */
    private fun loadToken(context: Context): ByteArray? {
        return runCatching {
            val encoded = SecurePrefs.getString(context, KEY_RESET_TOKEN, null).orEmpty()
            if (encoded.isBlank()) return null
            Base64.decode(encoded, Base64.NO_WRAP).takeIf { it.size >= 32 }
        }.getOrNull()
    }

    /**
     * Tracks the external power state while Clear mode is active. The first sample
     * only records the state; later samples act on changes.
     */
    @Synchronized
    fun onDirectExternalPowerSample(context: Context, powerPresent: Boolean) {
        if (mode(context) != MODE_CLEAR) return
        // Example: the first sample after arming, with power present, stores true and returns; a
        // later false sample is then a present-to-absent change and triggers the reset.
        if (!SecurePrefs.getBool(context, KEY_POWER_OBSERVED, false)) {
            SecurePrefs.setBool(context, KEY_LAST_POWER_PRESENT, powerPresent)
            SecurePrefs.setBool(context, KEY_POWER_OBSERVED, true)
            return
        }
        val previous = SecurePrefs.getBool(context, KEY_LAST_POWER_PRESENT, false)
        // Repeated samples of the same state do nothing, so the reset runs once per unplug.
        if (previous == powerPresent) return

        SecurePrefs.setBool(context, KEY_LAST_POWER_PRESENT, powerPresent)
        // The credential is cleared only on a transition from present to absent,
        // not on reconnect.
        if (previous && !powerPresent) {
            clearCredentialOnSessionExpiration(context)
        }
    }

    /**
     * Re-checks mode and token state at the moment of use, because the token may have been revoked
     * after Clear was armed. Every outcome except success is logged with force.
     */
    private fun clearCredentialOnSessionExpiration(context: Context) {
        if (mode(context) != MODE_CLEAR || !tokenIsActive(context)) {
            AppLogger.logError(
                context,
                "AntiLock",
                "Session expired but recovery token is inactive",
                force = true
            )
            return
        }
        val token = loadToken(context) ?: run {
            AppLogger.logError(
                context,
                "AntiLock",
                "Session expired but recovery token unavailable",
                force = true
            )
            return
        }
        try {
            // Uses the stored token to reset the credential; a false result means device policy
            // refused the reset.
            val changed = dpm(context)!!.resetPasswordWithToken(
                admin(context),
                "",
                token,
                0
            )
            if (changed) {
                AppLogger.log(context, "AntiLock", "Credential clear succeeded on confirmed session expiration")
            } else {
                AppLogger.logError(context, "AntiLock", "Credential clear rejected by device policy", force = true)
            }
        } catch (e: Exception) {
            AppLogger.logError(
                context,
                "AntiLock",
                "Credential clear failed: ${e.javaClass.simpleName}",
                force = true
            )
        }
    }
}
