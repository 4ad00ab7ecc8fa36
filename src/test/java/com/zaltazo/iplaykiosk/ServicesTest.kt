/*
 * Creates three services with Robolectric and idles the main looper so their posted work runs. The
 * device-owner charging service stops itself unless the app is device owner. As owner, at 95% on
 * AC, it decides to stop charging, logs that switching charging off failed, keeps its stored
 * charging state and says so in its notification. The Wi-Fi connection service stops itself in
 * external mode and marks its link down.
 */
package com.zaltazo.iplaykiosk

import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Test
    fun deviceBatteryCapStopsItselfWithoutDeviceOwner() {
        SecurePrefs.setBool(app, "smart_charging_built_in_enabled", true)
        // Only create() runs, so the self-stop comes from onCreate and the work it posts.
        val service = Robolectric.buildService(SmartChargingDeviceOwnerService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun deviceBatteryCapTriesToPauseChargingAt95AndKeepsItsStateWhenNoNodeTakesIt() {
        // Makes the app's admin receiver the device owner in the shadow DevicePolicyManager.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        SecurePrefs.setBool(app, "smart_charging_built_in_enabled", true)
        // Logging is switched on so the decision and failure lines read below get written.
        SecurePrefs.setBool(app, "app_logs_enabled", true)
        Fixtures.setBattery(plugged = true, level = 95)

        val service = Robolectric.buildService(SmartChargingDeviceOwnerService::class.java).create().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(shadowOf(service).isStoppedBySelf)
        assertTrue(AppLogger.readLogs(app, "decision STOP battery=95").isNotEmpty())
        // This machine has none of the sysfs nodes, so the stored state stays "charging".
        assertTrue(AppLogger.readLogs(app, "applyChargingEnabled(false) failed").isNotEmpty())
        // With true as the default, only a stored false would fail this.
        assertTrue(SecurePrefs.getBool(app, "smart_charging_device_charging_active", true))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3203)
        assertEquals("Charging active — 95%", shadowOf(notification).contentText)
    }

    @Test
    fun pulseWifiLinkStopsItselfInExternalModeAndMarksTheLinkDown() {
        SecurePrefs.setBool(app, "ble_connected", true)
        SecurePrefs.setLong(app, "last_heartbeat_ms", 1234L)
        // No timer mode is set here, so the external mode written at startup applies.
        val service = Robolectric.buildService(WifiConnectionService::class.java).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(SecurePrefs.getBool(app, "ble_connected", true))
        assertEquals(0L, SecurePrefs.getLong(app, "last_heartbeat_ms", -1L))
    }
}
