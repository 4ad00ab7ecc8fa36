/*
 * Tests the debouncing in DirectExternalPowerMonitor on Robolectric's clock. A disconnect is
 * confirmed once it has held 1500 ms and a connect once it has held 300 ms, and a flicker back
 * restarts the timer. An unreadable battery keeps confirmed power for 3000 ms.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import com.zaltazo.iplaykiosk.Fixtures.app
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DirectExternalPowerMonitorTest {
    /**
     * Advances the clock first, then broadcasts the battery state and reads the confirmed value.
     */
    private fun readAfter(ms: Long, plugged: Boolean?): Boolean {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        if (plugged == null) {
            // A battery broadcast without the plugged extra cannot be read.
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        } else {
            Fixtures.setBattery(plugged)
        }
        return DirectExternalPowerMonitor.isPowerPresent(app)
    }

    @Test
    fun changesAreConfirmedOnlyAfterTheyHold() {
        // The monitor keeps its state across tests: settle on "plugged" first.
        readAfter(0, plugged = true)
        assertTrue(readAfter(2000, plugged = true))

        // The unplug is seen, but the reading stays true until the drop has held long enough.
        assertTrue(readAfter(0, plugged = false))
        assertTrue(readAfter(1499, plugged = false))
        // Flicker back to the confirmed state restarts the disconnect timer.
        assertTrue(readAfter(1, plugged = true))
        assertTrue(readAfter(1, plugged = false))
        assertTrue(readAfter(1000, plugged = false))
        // This reading comes 1500 ms after the timer restarted (1000 + 500), and the disconnect is
        // now confirmed.
        assertFalse(readAfter(500, plugged = false))

        assertFalse(readAfter(0, plugged = true))
        assertFalse(readAfter(299, plugged = true))
        // 299 + 1 = 300 ms plugged, so the connect is confirmed.
        assertTrue(readAfter(1, plugged = true))
    }

    @Test
    fun unreadableBatteryKeepsConfirmedPowerForAGracePeriod() {
        readAfter(0, plugged = true)
        assertTrue(readAfter(2000, plugged = true))
        assertTrue(readAfter(3000, plugged = null))
        // 3001 ms without a readable battery ends the grace period.
        assertFalse(readAfter(1, plugged = null))
    }
}
