/*
 * Debounces the plugged state read from the sticky battery broadcast, keeping its state in process
 * memory so that it starts over when the process restarts. Callers poll isPowerPresent and get the
 * last confirmed state until a change has held long enough.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock

object DirectExternalPowerMonitor {
    private const val DISCONNECT_CONFIRM_MS = 1500L
    private const val RECONNECT_CONFIRM_MS = 300L
    private const val UNKNOWN_GRACE_MS = 3000L

    /**
     * Null until the first valid read, which is accepted at once as the baseline.
     */
    private var lastConfirmed: Boolean? = null
    private var pending: Boolean? = null
    private var pendingSinceMs = 0L
    private var lastValidReadMs = 0L

    /**
     * Returns the debounced plugged state. A change is confirmed only after it
     * persists for the reconnect or disconnect delay; when the battery state
     * can't be read, a confirmed "present" is kept for a short grace period.
     */
    @Synchronized
    fun isPowerPresent(context: Context): Boolean {
        val nowMs = SystemClock.elapsedRealtime()

        // Passing a null receiver only reads the current sticky battery intent, without
        // registering anything.
        val battery = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )

        if (battery == null || !battery.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            // Example: with power confirmed present and the last valid read 2000 ms ago, this
            // gives true; after 3001 ms, or if power was never confirmed present, it gives false.
            return lastConfirmed == true && nowMs - lastValidReadMs <= UNKNOWN_GRACE_MS
        }

        val current = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        lastValidReadMs = nowMs
        val anchor = lastConfirmed
        if (anchor == null) {
            lastConfirmed = current
            pending = null
            return current
        }
        if (current == anchor) {
            pending = null
            return current
        }
        // The timer starts only when a new candidate state first appears; flicker back to the
        // anchor clears pending and restarts the timer.
        if (pending != current) {
            pending = current
            pendingSinceMs = nowMs
        }

        // Example: an unplug seen at t=0 keeps returning true until a read at t≥1500 ms still
        // shows it unplugged, while a replug needs only 300 ms. Confirmation happens only during a
        // call, not on a timer.
        val limit = if (current) RECONNECT_CONFIRM_MS else DISCONNECT_CONFIRM_MS
        if (nowMs - pendingSinceMs >= limit) {
            lastConfirmed = current
            pending = null
            return lastConfirmed == true
        }
        return anchor
    }
}
