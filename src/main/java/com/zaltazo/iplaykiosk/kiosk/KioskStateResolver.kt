/*
 * Turns the kiosk's current inputs into one LockState by checking rules in a fixed priority:
 * closing time, then the external-timer branch, then rental expiry and link health. The first
 * matching rule wins, so reordering the checks changes which reason is shown. It reads no clock
 * itself and relies on the caller's nowMs.
 */
package com.zaltazo.iplaykiosk.kiosk

import kotlin.math.max

object KioskStateResolver {

    fun resolve(
        nowMs: Long,
        rentalUntilMs: Long,
        bleLockEnforced: Boolean,
        hasBoundDevice: Boolean,
        bleConnected: Boolean,
        lastHeartbeatMs: Long,
        heartbeatTimeoutMs: Long,
        externalTimerMode: Boolean = false,
        externalTimerCharging: Boolean = false,
        externalTimerLicenseActive: Boolean = false,
        smartChargingEnabled: Boolean = false,
        smartChargingConnected: Boolean = false,
        smartChargingLastHeartbeatMs: Long = 0L,
        smartChargingHeartbeatTimeoutMs: Long = heartbeatTimeoutMs,
        smartChargingExternalLockAsserted: Boolean = false,
        closingTimeActive: Boolean = false,
    ): LockState {
        // Closing time overrides everything, including a rental with time left.
        if (closingTimeActive) {
            return LockState(locked = true, reason = "Closing time reached", secondsRemaining = 0L)
        }

        // External-timer mode ignores rentalUntilMs and all BLE inputs, and every result here
        // reports zero seconds remaining.
        if (externalTimerMode) {
            if (!externalTimerLicenseActive) {
                return LockState(locked = true, reason = "External timer not activated", secondsRemaining = 0L)
            }

            if (smartChargingEnabled) {
                if (smartChargingExternalLockAsserted) {
                    return LockState(locked = true, reason = "External lock pin grounded", secondsRemaining = 0L)
                }

                // With a 10000 ms timeout, a heartbeat 12000 ms old is stale.
                val stale = nowMs - smartChargingLastHeartbeatMs > smartChargingHeartbeatTimeoutMs
                return when {
                    !smartChargingConnected && smartChargingLastHeartbeatMs <= 0L ->
                        LockState(locked = true, reason = "Smart charging disconnected", secondsRemaining = 0L)

                    !smartChargingConnected && stale ->
                        LockState(locked = true, reason = "Smart charging disconnected", secondsRemaining = 0L)

                    // A dropped connection with a recent heartbeat is tolerated as reconnecting
                    // instead of locking.
                    !smartChargingConnected ->
                        LockState(locked = false, reason = "Smart charging reconnecting", secondsRemaining = 0L)

                    // This case is reached only while connected; a heartbeat of 0 means none has
                    // arrived yet, so the kiosk stays unlocked even though stale would be true.
                    smartChargingLastHeartbeatMs <= 0L ->
                        LockState(locked = false, reason = "Smart charging reconnecting", secondsRemaining = 0L)

                    stale ->
                        LockState(locked = true, reason = "Smart charging disconnected", secondsRemaining = 0L)

                    else ->
                        LockState(locked = false, reason = "Smart charging connected", secondsRemaining = 0L)
                }
            }

            return if (externalTimerCharging) {
                LockState(locked = false, reason = "Charging detected", secondsRemaining = 0L)
            } else {
                LockState(locked = true, reason = "External timer: no charging detected", secondsRemaining = 0L)
            }
        }

        // Integer division truncates, so 1999 ms left gives 1 second and 999 ms gives 0, which
        // locks as time up.
        val remainingSec = max(0L, (rentalUntilMs - nowMs) / 1000L)
        if (remainingSec <= 0L) {
            return LockState(locked = true, reason = "Time is up", secondsRemaining = 0L)
        }

        // Link checks apply only when enforcement is on and a device is bound; otherwise the
        // remaining time alone decides.
        if (bleLockEnforced && hasBoundDevice) {
            if (!bleConnected) {
                return LockState(locked = true, reason = "ESP disconnected", secondsRemaining = remainingSec)
            }

            // A stale heartbeat locks even while connected, and the result keeps the remaining
            // seconds.
            if (nowMs - lastHeartbeatMs > heartbeatTimeoutMs) {
                return LockState(locked = true, reason = "ESP out of range", secondsRemaining = remainingSec)
            }
        }

        return LockState(locked = false, reason = "Unlocked", secondsRemaining = remainingSec)
    }
}
