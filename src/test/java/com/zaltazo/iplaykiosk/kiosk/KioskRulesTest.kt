/*
 * Plain JVM tests of two pure rules: KioskStateResolver's lock decision in external-timer mode,
 * reached through external(), and KioskPolicy.isPastClosingTime, reached through closed().
 */
package com.zaltazo.iplaykiosk.kiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class KioskRulesTest {
    /**
     * Fixes now at 100000 ms and the heartbeat timeout at 10000 ms, keeps the rental and Bluetooth
     * inputs neutral, and returns the pair (locked, reason), so only the named inputs vary.
     */
    private fun external(
        licence: Boolean = true,
        charging: Boolean = false,
        smartCharging: Boolean = false,
        connected: Boolean = false,
        lastHeartbeatMs: Long = 0L,
        lockPin: Boolean = false,
        closing: Boolean = false,
    ) = KioskStateResolver.resolve(
        nowMs = 100_000L,
        rentalUntilMs = 0L,
        bleLockEnforced = false,
        hasBoundDevice = false,
        bleConnected = false,
        lastHeartbeatMs = 0L,
        heartbeatTimeoutMs = 10_000L,
        externalTimerMode = true,
        externalTimerCharging = charging,
        externalTimerLicenseActive = licence,
        smartChargingEnabled = smartCharging,
        smartChargingConnected = connected,
        smartChargingLastHeartbeatMs = lastHeartbeatMs,
        smartChargingExternalLockAsserted = lockPin,
        closingTimeActive = closing,
    ).let { it.locked to it.reason }

    @Test
    fun externalTimerLockRules() {
        // Closing time wins over charging and a licence, and a missing licence locks even while
        // charging.
        assertEquals(true to "Closing time reached", external(charging = true, closing = true))
        assertEquals(true to "External timer not activated", external(licence = false, charging = true))
        assertEquals(false to "Charging detected", external(charging = true))
        assertEquals(true to "External timer: no charging detected", external())
    }

    @Test
    fun smartChargingLockRules() {
        // Fresh is 5000 ms old; stale is 10001 ms old, one past the timeout.
        val fresh = 95_000L
        val stale = 89_999L
        // The grounded lock pin locks even with a connected, fresh link.
        assertEquals(true to "External lock pin grounded", external(smartCharging = true, connected = true, lastHeartbeatMs = fresh, lockPin = true))
        assertEquals(true to "Smart charging disconnected", external(smartCharging = true))
        // A fresh heartbeat or the connected flag alone keeps the kiosk open as reconnecting; a
        // heartbeat of 0 with the flag set is not treated as stale.
        assertEquals(false to "Smart charging reconnecting", external(smartCharging = true, lastHeartbeatMs = fresh))
        assertEquals(true to "Smart charging disconnected", external(smartCharging = true, lastHeartbeatMs = stale))
        assertEquals(false to "Smart charging reconnecting", external(smartCharging = true, connected = true))
        assertEquals(true to "Smart charging disconnected", external(smartCharging = true, connected = true, lastHeartbeatMs = stale))
        // 90000 is exactly 10000 ms old and still counts as fresh, so the timeout bound is
        // inclusive.
        assertEquals(false to "Smart charging connected", external(smartCharging = true, connected = true, lastHeartbeatMs = 90_000L))
    }

    /**
     * The time is set on one fixed day at second 59 of the given minute, so each check falls at
     * the end of that minute.
     */
    private fun closed(hour: Int, minute: Int, closing: Pair<Int, Int>, opening: Pair<Int, Int>, enabled: Boolean = true): Boolean {
        val now = Calendar.getInstance().apply {
            set(2026, Calendar.MARCH, 10, hour, minute, 59)
        }.timeInMillis
        return KioskPolicy.isPastClosingTime(enabled, closing.first, closing.second, now, opening.first, opening.second)
    }

    @Test
    fun closingTimeWindows() {
        assertFalse(closed(23, 0, closing = 20 to 0, opening = 8 to 0, enabled = false))
        // Equal closing and opening times never close.
        assertFalse(closed(23, 0, closing = 8 to 0, opening = 8 to 0))
        // Normal window 08:00-20:00: the closing minute is closed, the opening minute open.
        assertTrue(closed(7, 59, closing = 20 to 0, opening = 8 to 0))
        assertFalse(closed(8, 0, closing = 20 to 0, opening = 8 to 0))
        assertFalse(closed(19, 59, closing = 20 to 0, opening = 8 to 0))
        assertTrue(closed(20, 0, closing = 20 to 0, opening = 8 to 0))
        // Wrapped window 22:00-02:00.
        assertFalse(closed(1, 59, closing = 2 to 0, opening = 22 to 0))
        assertTrue(closed(2, 0, closing = 2 to 0, opening = 22 to 0))
        assertTrue(closed(21, 59, closing = 2 to 0, opening = 22 to 0))
        assertFalse(closed(22, 0, closing = 2 to 0, opening = 22 to 0))
    }
}
