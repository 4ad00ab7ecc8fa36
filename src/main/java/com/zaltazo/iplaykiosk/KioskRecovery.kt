/*
 * Schedules a delayed broadcast to KioskRestartReceiver so the kiosk can be brought back after a
 * crash. A timestamp in SharedPreferences throttles requests. The alarm is set through fallbacks:
 * first exact, then inexact but allowed while idle, then a plain alarm.
 */
package com.zaltazo.iplaykiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object KioskRecovery {
    private const val KEY_LAST_RECOVERY_AT_MS = "kiosk_last_recovery_at_ms"
    private const val MIN_RECOVERY_GAP_MS = 4_000L

    fun scheduleRestart(context: Context, delayMs: Long = 1_500L) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        val recoveryPrefs = appContext.getSharedPreferences("kiosk_recovery", Context.MODE_PRIVATE)
        // The stored time defaults to 0, so the first call passes the check, and a call within 4
        // seconds of the last accepted one returns without scheduling.
        val lastRecoveryAt = recoveryPrefs.getLong(KEY_LAST_RECOVERY_AT_MS, 0L)
        // Avoid restart loops when crashes follow each other quickly.
        if (now - lastRecoveryAt < MIN_RECOVERY_GAP_MS) return
        // The time is stored before scheduling, so even a failed attempt blocks retries for the
        // gap.
        recoveryPrefs.edit().putLong(KEY_LAST_RECOVERY_AT_MS, now).apply()
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val restartIntent = Intent(appContext, KioskRestartReceiver::class.java).apply {
            action = "com.zaltazo.iplaykiosk.action.RESTART_KIOSK"
            `package` = appContext.packageName
        }
        // The fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new alarm replaces a pending restart instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            2001,
            restartIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val triggerAtMs = now + delayMs
        if (!tryScheduleExactAlarm(alarmManager, triggerAtMs, pendingIntent) &&
            !tryScheduleAllowWhileIdle(alarmManager, triggerAtMs, pendingIntent)
        ) {
            tryScheduleBasicAlarm(alarmManager, triggerAtMs, pendingIntent)
        }
    }

    private fun tryScheduleExactAlarm(
        alarmManager: AlarmManager,
        triggerAtMs: Long,
        pendingIntent: PendingIntent
    ): Boolean {
        // Exact alarms are tried only on Android 12 and later and only when the app may schedule
        // them, and false hands over to the next fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!alarmManager.canScheduleExactAlarms()) return false
        return runCatching {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                pendingIntent
            )
            true
        }.getOrDefault(false)
    }

    private fun tryScheduleAllowWhileIdle(
        alarmManager: AlarmManager,
        triggerAtMs: Long,
        pendingIntent: PendingIntent
    ): Boolean {
        return runCatching {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                pendingIntent
            )
            true
        }.getOrDefault(false)
    }

    private fun tryScheduleBasicAlarm(
        alarmManager: AlarmManager,
        triggerAtMs: Long,
        pendingIntent: PendingIntent
    ) {
        // Failures are ignored here, leaving no alarm set.
        runCatching {
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                pendingIntent
            )
        }
    }
}
