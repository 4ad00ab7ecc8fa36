/*
 * Feeds hand-built PackageInstaller result intents for session 7 and package com.example.game to
 * AppInstallResultReceiver. The checks cover the toast text, the one-time listener delivery and
 * the stored installer allowance. allowedUntil reads that allowance directly under its key.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import android.content.pm.PackageInstaller
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppInstallResultReceiverTest {
    private fun receive(status: Int, message: String = "", confirmation: Intent? = null) {
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(AppInstallResultReceiver.PACKAGE_NAME_EXTRA, "com.example.game")
            .putExtra(AppInstallResultReceiver.SESSION_ID_EXTRA, 7)
        // The confirmation intent is attached only when one is given, so the pending case can be
        // tested both with it and without it.
        confirmation?.let { result.putExtra(Intent.EXTRA_INTENT, it) }
        AppInstallResultReceiver().onReceive(app, result)
    }

    /**
     * The default -1 tells a key that was never written apart from a stored 0.
     */
    private fun allowedUntil() = SecurePrefs.getLong(app, "external_activity_allow_until_ms", -1L)

    @Test
    fun finalResultsToastAndReachTheListenerOnce() {
        val results = mutableListOf<InstallResult>()
        AppInstallResultReceiver.registerListener(7) { results.add(it) }
        receive(PackageInstaller.STATUS_SUCCESS)
        // The same success delivered twice still reaches the listener only once.
        receive(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Installed com.example.game", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(InstallResult(7, PackageInstaller.STATUS_SUCCESS, "com.example.game", "")), results)
        // A final result stores the allowance as 0.
        assertEquals(0L, allowedUntil())

        receive(PackageInstaller.STATUS_FAILURE_STORAGE, "disk full")
        assertEquals("Install failed: disk full", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pendingUserActionOpensTheConfirmationAndAllowsTheInstaller() {
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
        // A pending result without a confirmation intent opens nothing and writes no allowance.
        assertEquals(-1L, allowedUntil())

        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation = confirmation)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(confirmation.action, opened.action)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Once the confirmation opens, the allowance reaches more than nine minutes past now.
        assertTrue(allowedUntil() > System.currentTimeMillis() + 9 * 60 * 1000L)
    }
}
