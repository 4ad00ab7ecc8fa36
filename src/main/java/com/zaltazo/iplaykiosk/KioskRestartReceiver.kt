/*
 * Reacts to a restart request, boot completion or an app update by bringing the kiosk back to its
 * configured running state. ExternalOnlyMode is enforced first. Then the Pulse WiFi service, the
 * smart-charging transport service and the device-owner charging service are each started or
 * stopped from SecurePrefs settings, the floating timer overlay is resynced, and MainActivity is
 * launched. Every decision is recomputed from stored preferences, so repeated deliveries of the
 * same broadcast lead to the same result.
 */
package com.zaltazo.iplaykiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.zaltazo.iplaykiosk.data.SecurePrefs

class KioskRestartReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_RESTART_KIOSK = "com.zaltazo.iplaykiosk.action.RESTART_KIOSK"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_RESTART_KIOSK,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                ExternalOnlyMode.enforce(context)

                if (shouldStartPulseWifiService(context)) {
                    WifiConnectionService.start(context)
                } else {
                    WifiConnectionService.stop(context)
                    // When this service is stopped, its connection flag and heartbeat timestamp
                    // are reset to false and 0, so stored state no longer reports a live link.
                    SecurePrefs.setBool(context, "ble_connected", false)
                    SecurePrefs.setLong(context, "last_heartbeat_ms", 0L)
                }

                // At most one transport service is left running. The other one is always stopped
                // before the chosen one starts, and a null target stops both and clears the
                // smart-charging connection flag and heartbeat.
                when (smartChargingServiceTarget(context)) {
                    "wifi" -> {
                        SmartChargingBleService.stop(context)
                        SmartChargingWifiService.start(context)
                    }
                    "ble" -> {
                        SmartChargingWifiService.stop(context)
                        SmartChargingBleService.start(context)
                    }
                    else -> {
                        SmartChargingBleService.stop(context)
                        SmartChargingWifiService.stop(context)
                        SecurePrefs.setBool(context, "smart_charging_connected", false)
                        SecurePrefs.setLong(context, "smart_charging_last_heartbeat_ms", 0L)
                    }
                }

                // This check is independent of the transport target.
                // SmartChargingDeviceOwnerService checks its own shouldRun conditions (device
                // owner, vendo, external timer mode) and stops itself if they fail. A start
                // failure here is swallowed.
                if (FeatureFlags.isSmartChargingEnabled(context) &&
                    (
                        SecurePrefs.getBool(context, "smart_charging_built_in_enabled", false) ||
                            SecurePrefs.getBool(context, "smart_charging_no_relay_enabled", false)
                        )
                ) {
                    runCatching { SmartChargingDeviceOwnerService.start(context) }
                } else {
                    SmartChargingDeviceOwnerService.stop(context)
                }

                val isMaintenance = SecurePrefs.getBool(context, "maintenance_mode", false)
                // The overlay service starts only outside maintenance mode and only when overlay
                // permission is granted. A rejected foreground start is logged rather than thrown.
                if (!isMaintenance && Settings.canDrawOverlays(context)) {
                    runCatching {
                        val serviceIntent = Intent(context, FloatingTimerOverlayService::class.java).apply {
                            action = "com.zaltazo.iplaykiosk.action.FLOATING_TIMER_SYNC"
                        }
                        ContextCompat.startForegroundService(context, serviceIntent)
                    }.onFailure { failure ->
                        AppLogger.logError(context, "OverlayRecovery", "Boot service start rejected; launcher will retry", failure, true)
                    }
                }

                // Launch the kiosk UI immediately when allowed.
                runCatching {
                    val launchIntent = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is required because the launch comes from a receiver context
                        // rather than an activity. CLEAR_TOP removes activities above an existing
                        // MainActivity in that task. Any launch exception is swallowed.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                    }
                    context.startActivity(launchIntent)
                }
            }
        }
    }

    private fun shouldStartPulseWifiService(context: Context): Boolean {
        return false
    }

    // Returns the transport ("wifi" or "ble") the smart charging service should use, or null if none should run.
    private fun smartChargingServiceTarget(context: Context): String? {
        if (!FeatureFlags.isSmartChargingEnabled(context)) return null
        val productionType = SecurePrefs.getString(context, "production_type", "vendo")
        if (productionType != "vendo") return null

        val timerMode = SecurePrefs.getString(context, "vendo_timer_mode", "external")
        // Only the enable flag that matches the current timer mode counts. Internal mode needs
        // smart_charging_internal_enabled, and external mode needs smart_charging_enabled.
        val internalEnabled =
            timerMode == "internal" &&
                SecurePrefs.getBool(context, "smart_charging_internal_enabled", false)
        val externalEnabled =
            timerMode == "external" &&
                SecurePrefs.getBool(context, "smart_charging_enabled", false)

        if (!internalEnabled && !externalEnabled) return null

        // Internal mode always uses WiFi and ignores smart_charging_transport. For example, timer
        // mode "internal" with wifi_base_url and wifi_device_id both non-blank after trimming
        // yields "wifi", while a blank device ID yields null.
        if (timerMode == "internal") {
            val baseUrl = SecurePrefs.getString(context, "wifi_base_url")?.trim().orEmpty()
            val deviceId = SecurePrefs.getString(context, "wifi_device_id")?.trim().orEmpty()
            return if (baseUrl.isNotBlank() && deviceId.isNotBlank()) "wifi" else null
        }

        // External mode uses the stored transport, which defaults to "ble". It returns that
        // transport only when its connection settings are present, and an unrecognized value
        // yields null.
        return when (SecurePrefs.getString(context, "smart_charging_transport", "ble")) {
            "wifi" -> {
                val baseUrl = SecurePrefs.getString(context, "smart_charging_wifi_base_url")?.trim().orEmpty()
                val deviceId = SecurePrefs.getString(context, "smart_charging_wifi_device_id")?.trim().orEmpty()
                if (baseUrl.isNotBlank() && deviceId.isNotBlank()) "wifi" else null
            }
            "ble" -> {
                if (!SecurePrefs.getString(context, "smart_charging_device_address").orEmpty().trim().isBlank()) {
                    "ble"
                } else null
            }
            else -> null
        }
    }
}
