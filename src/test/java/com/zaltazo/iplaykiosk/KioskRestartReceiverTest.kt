/*
 * Delivers each of KioskRestartReceiver's actions as a real broadcast and checks its effects: the
 * timer mode forced back to external, link state reset, services started or stopped as the
 * smart-charging, maintenance and overlay settings say, and MainActivity launched. deliver drains
 * Robolectric's records after each broadcast, so every check sees only that delivery.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class KioskRestartReceiverTest {
    private class Delivery(val started: List<String>, val stopped: List<String>, val home: Intent?)

    /** Sends the broadcast as Android would and collects the service starts and stops it made. */
    private fun deliver(action: String = KioskRestartReceiver.ACTION_RESTART_KIOSK): Delivery {
        /**
         * setPackage keeps the broadcast to this app's receivers, and idling the main looper runs
         * onReceive before the records are read.
         */
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val shadow = shadowOf(app)
        /**
         * Each nextStartedService call removes one record until none is left; a start without an
         * action gives just the short class name, and one with an action adds it after a space.
         */
        val started = generateSequence { shadow.nextStartedService }
            .map { it.component!!.shortClassName.removePrefix(".") + (it.action?.let { action -> " $action" } ?: "") }
            .toList()
        val stopped = generateSequence { shadow.nextStoppedService }.map { it.component!!.shortClassName.removePrefix(".") }.toList()
        return Delivery(started, stopped, shadow.nextStartedActivity)
    }

    @Test
    fun everyActionReEnforcesSettingsStopsPulseWifiAndLaunchesTheHome() {
        // Each pass first dirties the same three settings, and the action is passed as the assert
        // message so a failure names its pass.
        for (action in listOf(
            KioskRestartReceiver.ACTION_RESTART_KIOSK,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            SecurePrefs.setString(app, "vendo_timer_mode", "internal")
            SecurePrefs.setBool(app, "ble_connected", true)
            SecurePrefs.setLong(app, "last_heartbeat_ms", 1234L)

            val delivery = deliver(action)
            assertEquals(action, "external", SecurePrefs.getString(app, "vendo_timer_mode"))
            assertFalse(action, SecurePrefs.getBool(app, "ble_connected", true))
            assertEquals(action, 0L, SecurePrefs.getLong(app, "last_heartbeat_ms", -1L))
            assertTrue(action, "WifiConnectionService" in delivery.stopped)
            assertEquals(action, MainActivity::class.java.name, delivery.home?.component?.className)
            // A start from a receiver's context, which is not an activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(action, delivery.home!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun smartChargingTransportFollowsTheSettings() {
        // With no transport stored, the Bluetooth link is the one started and the Wi-Fi link is
        // stopped.
        SecurePrefs.setBool(app, "smart_charging_enabled", true)
        SecurePrefs.setString(app, "smart_charging_device_address", "AA:BB:CC:DD:EE:FF")
        deliver().let {
            assertTrue("SmartChargingBleService" in it.started)
            assertTrue("SmartChargingWifiService" in it.stopped)
        }

        // The Wi-Fi transport with a space-padded URL and a device id swaps them: Wi-Fi starts and
        // Bluetooth stops.
        SecurePrefs.setString(app, "smart_charging_transport", "wifi")
        SecurePrefs.setString(app, "smart_charging_wifi_base_url", " http://relay.local ")
        SecurePrefs.setString(app, "smart_charging_wifi_device_id", "relay-1")
        deliver().let {
            assertTrue("SmartChargingWifiService" in it.started)
            assertTrue("SmartChargingBleService" in it.stopped)
        }

        // A device id of only spaces counts as missing: both links stop, neither starts, and the
        // stored connected flag and heartbeat are reset.
        SecurePrefs.setString(app, "smart_charging_wifi_device_id", "  ")
        SecurePrefs.setBool(app, "smart_charging_connected", true)
        SecurePrefs.setLong(app, "smart_charging_last_heartbeat_ms", 99L)
        deliver().let {
            assertTrue(it.stopped.containsAll(listOf("SmartChargingBleService", "SmartChargingWifiService")))
            assertFalse(it.started.any { name -> name.startsWith("SmartChargingBle") || name.startsWith("SmartChargingWifi") })
        }
        assertFalse(SecurePrefs.getBool(app, "smart_charging_connected", true))
        assertEquals(0L, SecurePrefs.getLong(app, "smart_charging_last_heartbeat_ms", -1L))
    }

    @Test
    fun deviceOwnerChargingAndOverlayFollowTheirSettings() {
        val stop = "SmartChargingDeviceOwnerService com.zaltazo.iplaykiosk.smartchargingdeviceowner.STOP"
        val overlay = "FloatingTimerOverlayService com.zaltazo.iplaykiosk.action.FLOATING_TIMER_SYNC"
        // Under default settings the only start is the device-owner charging service with its STOP
        // action, and no overlay starts.
        assertEquals(listOf(stop), deliver().started)

        SecurePrefs.setBool(app, "smart_charging_built_in_enabled", true)
        ShadowSettings.setCanDrawOverlays(true)
        // Compared in order: the device-owner service without an action, then the overlay sync
        // once overlays may be drawn.
        assertEquals(listOf("SmartChargingDeviceOwnerService", overlay), deliver().started)

        SecurePrefs.setBool(app, "maintenance_mode", true)
        // Maintenance mode drops the overlay start but keeps the device-owner service start.
        assertEquals(listOf("SmartChargingDeviceOwnerService"), deliver().started)
    }
}
