/*
 * Runs as a foreground service on a device-owner kiosk and caps the device's own battery by
 * switching charging off and on through sysfs shell commands. onCreate enters the foreground and
 * starts a main-thread loop. Every 5 seconds the loop checks shouldRun, refreshes the notification
 * and applies an 85–90% hysteresis decision. The charging state is persisted under
 * smart_charging_device_charging_active, which both the decision and onDestroy read, and it is
 * written only after a command succeeds.
 */
package com.zaltazo.iplaykiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zaltazo.iplaykiosk.data.SecurePrefs
import java.io.File

class SmartChargingDeviceOwnerService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var foregroundStarted = false

    /**
     * The runnable reposts itself after each decision, so exactly one loop exists while it is
     * posted once in onCreate and removed in onDestroy. When shouldRun fails, it stops the service
     * without reposting.
     */
    private val maintenanceRunnable = object : Runnable {
        override fun run() {
            if (!shouldRun()) {
                logDeviceCharging("stopping; shouldRun=false")
                stopSelf()
                return
            }
            syncChargingDecision()
            handler.postDelayed(this, DECISION_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        logDeviceCharging("service create")
        createNotificationChannel()
        // startForeground has to follow a startForegroundService call promptly. If it throws, the
        // service stops itself, and foregroundStarted stays false so onDestroy skips
        // stopForeground. A percent of -1 shows "Monitoring battery" until the first tick.
        val started = runCatching {
            startForeground(NOTIFICATION_ID, buildNotification(currentBatteryPercent = -1, chargingActive = true))
        }.isSuccess
        if (!started) {
            logDeviceCharging("foreground start failed")
            stopSelf()
            return
        }
        foregroundStarted = true
        handler.post(maintenanceRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_STOP arrives through startService from the companion stop(). Every other start
        // returns START_STICKY, so the system may recreate the service after killing it.
        if (intent?.action == ACTION_STOP) {
            logDeviceCharging("stop requested")
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(maintenanceRunnable)
        logDeviceCharging("service destroy")
        // A missing preference counts as charging active, so charging is forced back on only when
        // a pause was actually recorded.
        val chargingActive = SecurePrefs.getBool(this, "smart_charging_device_charging_active", true)
        if (!chargingActive) {
            applyChargingEnabled(enabled = true)
        }
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        super.onDestroy()
    }

    private fun shouldRun(): Boolean {
        if (!FeatureFlags.isSmartChargingEnabled(this)) return false
        if (!isDeviceOwner()) return false
        // These checks are stricter than the receiver's start condition. A service started there
        // ends itself on its first tick if the device is not device owner or the timer mode is not
        // external.
        if (SecurePrefs.getString(this, "production_type", "vendo") != "vendo") return false
        if (SecurePrefs.getString(this, "vendo_timer_mode", "external") != "external") return false
        return SecurePrefs.getBool(this, "smart_charging_no_relay_enabled", false) ||
            SecurePrefs.getBool(this, "smart_charging_built_in_enabled", false)
    }

    private fun isDeviceOwner(): Boolean {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return false
        return runCatching { dpm.isDeviceOwnerApp(packageName) }.getOrDefault(false)
    }

    private fun currentBatteryPercent(): Int {
        // A null receiver registers nothing and only returns the sticky ACTION_BATTERY_CHANGED
        // broadcast. For example, level 45 and scale 50 give 45*100/50 = 90, while missing extras
        // or a zero scale give -1.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return -1
        return ((level * 100f) / scale).toInt().coerceIn(0, 100)
    }

    private fun isPluggedIn(): Boolean {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        return intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    private fun syncChargingDecision() {
        val battery = currentBatteryPercent()
        // An unreadable level skips the tick. The notification is refreshed before the plug check,
        // so it still updates on battery power, but no charging change is made without a charger.
        if (battery < 0) return
        val chargingActive = SecurePrefs.getBool(
            this,
            "smart_charging_device_charging_active",
            true,
        )
        updateNotification(battery, chargingActive)
        if (!isPluggedIn()) return
        // Hysteresis: charging stops at 90% or more and resumes at 85% or less, so from 86% to 89%
        // the current state is kept. For example, 88% while paused changes nothing, and a drop to
        // 85% re-enables charging.
        when {
            battery >= 90 && chargingActive -> {
                logDeviceCharging("decision STOP battery=$battery stop=90")
                applyChargingEnabled(enabled = false)
            }
            battery <= 85 && !chargingActive -> {
                logDeviceCharging("decision START battery=$battery start=85")
                applyChargingEnabled(enabled = true)
            }
            else -> Unit
        }
    }

    private fun applyChargingEnabled(enabled: Boolean) {
        val enableValue = if (enabled) "1" else "0"
        val disableValue = if (enabled) "0" else "1"
        // The commands are tried in order, and the loop stops at the first one that exits with 0,
        // so only one sysfs node is written per call. For enabled=false, enableValue is "0" and
        // disableValue is "1"; for example, charging_enabled would get 0 and input_suspend 1.
        // Pausing sets constant_charge_current_max to 0 after copying its value into the app's
        // files, and resuming writes that copy back.
        val currentMax = "/sys/class/power_supply/battery/constant_charge_current_max"
        val savedCurrentMax = File(filesDir, "constant_charge_current_max").path
        val commands = listOf(
            "echo $enableValue > /sys/class/power_supply/battery/charging_enabled",
            "echo $disableValue > /sys/class/power_supply/battery/batt_slate_mode",
            "echo $disableValue > /sys/class/power_supply/battery/input_suspend",
            if (enabled) "cat $savedCurrentMax > $currentMax"
            else "cat $currentMax > $savedCurrentMax && echo 0 > $currentMax",
        )
        var anySucceeded = false
        for (command in commands) {
            val exitCode = runCatching {
                val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
                process.waitFor()
            }.getOrDefault(-1)
            if (exitCode == 0) {
                logDeviceCharging("applyChargingEnabled($enabled) succeeded via: $command")
                anySucceeded = true
                break
            }
        }
        if (!anySucceeded) {
            logDeviceCharging("applyChargingEnabled($enabled) failed on all known sysfs paths for this board")
        }
        // The stored state changes only on success. After a failed call the previous state is
        // kept, so the next tick retries the same decision.
        if (anySucceeded) {
            SecurePrefs.setBool(this, "smart_charging_device_charging_active", enabled)
        }
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Smart Charging (Device Battery Cap)",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun updateNotification(currentBatteryPercent: Int, chargingActive: Boolean) {
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildNotification(currentBatteryPercent, chargingActive))
    }

    private fun buildNotification(currentBatteryPercent: Int, chargingActive: Boolean): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pending = PendingIntent.getActivity(
            this,
            3202,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
        )
        val statusText = when {
            currentBatteryPercent < 0 -> "Monitoring battery"
            chargingActive -> "Charging active — $currentBatteryPercent%"
            else -> "Charging paused — $currentBatteryPercent%"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Smart Charging (Device Battery Cap)")
            .setContentText(statusText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pending)
            .build()
    }

    private fun pendingIntentImmutableFlag(): Int {
        return PendingIntent.FLAG_IMMUTABLE
    }

    private fun logDeviceCharging(message: String) {
        AppLogger.log(this, "SmartChargingDbg", "device-owner $message")
    }

    companion object {
        private const val CHANNEL_ID = "smart_charging_device_owner_service"
        private const val ACTION_STOP = "com.zaltazo.iplaykiosk.smartchargingdeviceowner.STOP"
        private const val NOTIFICATION_ID = 3203
        private const val DECISION_INTERVAL_MS = 5_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, SmartChargingDeviceOwnerService::class.java),
            )
        }

        fun stop(context: Context) {
            // Sends the stop action through startService. If the service is not running, this
            // creates it first, and any exception from the call is swallowed.
            runCatching {
                context.startService(
                    Intent(context, SmartChargingDeviceOwnerService::class.java).setAction(ACTION_STOP),
                )
            }
        }
    }
}
