/*
 * Tests AppLogger's writing and reading rules. While logging is off, only forced errors are
 * written, together with their cause. Reads trim the filter, ignore case and return the newest
 * line first, messages of only whitespace are not counted, and clearing leaves no lines.
 */
package com.zaltazo.iplaykiosk

import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    @Test
    fun onlyForcedErrorsAreWrittenWhileLoggingIsOff() {
        AppLogger.log(app, "Off", "info line")
        AppLogger.logError(app, "Off", "plain error")
        // This error comes out as more than one line, with the message line last in the list and
        // another line ending in the cause's text.
        AppLogger.logError(app, "Off", "forced error", IllegalStateException("cause"), force = true)
        val lines = AppLogger.readLogs(app, "Off")
        assertTrue(lines.isNotEmpty())
        assertTrue(lines.all { "[ERROR/Off]" in it })
        assertTrue(lines.last().endsWith("forced error"))
        assertTrue(lines.any { it.endsWith("java.lang.IllegalStateException: cause") })
    }

    @Test
    fun readLogsFiltersTrimmedWithoutCaseNewestFirstAndClearEmptiesTheFile() {
        // Logging is switched on directly through the settings key.
        SecurePrefs.setBool(app, "app_logs_enabled", true)
        AppLogger.log(app, "Games", "Alpha opened")
        AppLogger.log(app, "Games", "Beta opened")
        AppLogger.log(app, "Games", "ALPHA closed")
        // This message is only whitespace, so the total below stays at three lines.
        AppLogger.log(app, "Games", " \n ")

        // The filter "  alpha " matches both Alpha lines once trimmed and without case.
        val alpha = AppLogger.readLogs(app, "  alpha ")
        assertEquals(2, alpha.size)
        assertTrue(alpha[0].endsWith("ALPHA closed"))
        assertTrue(alpha[1].endsWith("Alpha opened"))
        assertEquals(3, AppLogger.readLogs(app).size)

        AppLogger.clearLogs(app)
        assertEquals(emptyList<String>(), AppLogger.readLogs(app))
    }
}
