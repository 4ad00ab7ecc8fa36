/*
 * Checks what KioskApp leaves behind once Robolectric has started it for a test: the
 * external-timer-only settings it writes into SecurePrefs, and its default uncaught-exception
 * handler, which logs the crash and schedules one restart alarm, while a second crash soon after
 * schedules none.
 */
package com.zaltazo.iplaykiosk

import android.app.AlarmManager
import android.content.Context
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskAppTest {
    @Test
    fun startWritesExternalOnlySettings() {
        assertTrue(app is KioskApp)
        assertEquals("vendo", SecurePrefs.getString(app, "production_type"))
        assertEquals("external", SecurePrefs.getString(app, "vendo_timer_mode"))
        // Passing true as the default makes this fail unless false was actually stored, not merely
        // left unset.
        assertFalse(SecurePrefs.getBool(app, "smart_charging_internal_enabled", true))
        assertFalse(SecurePrefs.getBool(app, "centralize_session_active", true))
        assertEquals("", SecurePrefs.getString(app, "cloud_active_username"))
    }

    @Test
    fun crashLogsForcedErrorAndSchedulesOneRestartWithinTheGap() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // Handlers of earlier tests' applications may follow in the chain; only this one counts.
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }

        assertTrue(AppLogger.readLogs(app, "KioskCrashDbg").any { "ERROR" in it && "Uncaught exception" in it })
        // nextScheduledAlarm also takes the alarm off the shadow's list, which is what lets the
        // later null check see only what the second crash did.
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(KioskRestartReceiver.ACTION_RESTART_KIOSK, shadowOf(alarm!!.operation).savedIntent.action)

        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("again")) }
        // A null here means the second crash, coming within the gap, scheduled no further alarm.
        assertNull(alarms.nextScheduledAlarm)
    }
}
