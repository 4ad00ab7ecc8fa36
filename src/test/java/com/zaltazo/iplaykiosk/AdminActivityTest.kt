/*
 * Robolectric tests drive the admin screen end to end. Setup installs two fake apps, builds the
 * activity and advances the clock. The helpers click views, read texts and build a home that has
 * run one lock tick. The tests cover allowed apps reaching the home grid, banner pick and removal,
 * the anti-lock flow against the DevicePolicyManager shadow, licence activation against a stub
 * server or with an empty key, and the log switch and clear.
 */
package com.zaltazo.iplaykiosk

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltazo.iplaykiosk.Fixtures.advance
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import com.zaltazo.iplaykiosk.stubs.LicenceServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class AdminActivityTest {
    private lateinit var controller: ActivityController<AdminActivity>
    private val admin get() = controller.get()

    @Before
    fun openAdmin() {
        // The apps are installed before the activity is built so that queryLaunchableApps finds
        // them. Sorted by label, Alpha is row 0 and Beta is row 1.
        Fixtures.installApp("com.example.alpha", "Alpha")
        Fixtures.installApp("com.example.beta", "Beta")
        controller = Robolectric.buildActivity(AdminActivity::class.java).setup()
        advance(100)
    }

    private fun row(index: Int): View = admin.findViewById<RecyclerView>(R.id.adminAppList).getChildAt(index)

    private fun click(id: Int) {
        admin.findViewById<View>(id).performClick()
        advance(100)
    }

    private fun text(id: Int, activity: Activity = admin) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Advancing 1000 ms lets the ticker run again after its first immediate tick.
     */
    private fun homeAfterATick() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { advance(1000) }

    @Test
    fun allowedAppsPickedHereShowOnTheHome() {
        // Row 1 is Beta, so tapping it leaves exactly Beta allowed.
        row(1).performClick()
        assertEquals(setOf("com.example.beta"), MainActivity.allowedPackages(app))

        val grid = homeAfterATick().findViewById<RecyclerView>(R.id.appGrid)
        assertEquals(listOf("Beta"), (0 until grid.childCount).flatMap { Fixtures.shownTexts(grid.getChildAt(it)) })
    }

    @Test
    fun appGroupsEditArtworkNameAndBanner() {
        // Alpha is selected before group mode is switched on, so its row shows the artwork editor.
        row(0).performClick()
        click(R.id.switchAppGroups)
        assertTrue(SecurePrefs.getBool(app, KioskPolicy.KEY_APP_GROUPS_ENABLED, false))

        // The typed name reaches stored artwork at once, with no save step.
        row(0).findViewById<TextView>(R.id.inputGameMenuDisplayName).text = "Alpha Racer"
        assertEquals("Alpha Racer", AppGroupsStore.getAppArtwork(app)["com.example.alpha"]?.customDisplayName)

        row(0).findViewById<View>(R.id.btnPickBanner).performClick()
        val pick = shadowOf(admin).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = Uri.parse("content://gallery/banner.png")
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // Delivering RESULT_OK with the image Uri runs the pickBanner callback, which copies the
        // three registered bytes into the banner file.
        shadowOf(admin).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        advance(100)
        val banner = File(AppGroupsStore.getAppArtwork(app)["com.example.alpha"]!!.bannerImagePath)
        assertTrue(banner.path.startsWith(app.filesDir.path))
        assertEquals(listOf<Byte>(1, 2, 3), banner.readBytes().toList())
        assertEquals("Banner saved", row(0).findViewById<TextView>(R.id.textBannerStatus).text.toString())
        // The name typed before the pick is kept.
        assertEquals("Alpha Racer", AppGroupsStore.getAppArtwork(app)["com.example.alpha"]?.customDisplayName)

        row(0).findViewById<View>(R.id.btnRemoveBanner).performClick()
        advance(100)
        assertFalse(banner.exists())
        assertEquals("", AppGroupsStore.getAppArtwork(app)["com.example.alpha"]?.bannerImagePath)
        assertEquals("No custom banner", row(0).findViewById<TextView>(R.id.textBannerStatus).text.toString())
    }

    @Test
    fun antiLockNeedsDeviceOwnerThenClearResetsTheCredentialOnUnplug() {
        // Without device-owner status, prevent is refused and clear cannot lift the credential
        // restriction.
        click(R.id.btnAntiLockPrevent)
        assertEquals("Device Owner required", text(R.id.textAntiLockStatus))
        click(R.id.btnAntiLockClear)
        assertEquals("Could not remove credential restriction", text(R.id.textAntiLockStatus))

        val policy = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        val component = ComponentName(app, KioskDeviceAdminReceiver::class.java)
        policy.setDeviceOwner(component)
        // With a credential on the device, the token waits for the user's confirmation.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        click(R.id.btnAntiLockClear)
        assertEquals("confirmation_required", text(R.id.textAntiLockStatus))
        // Activating the token stands in for the user's confirmation, and pause then resume runs
        // onResume's finishConfirmation.
        policy.activateResetToken(component)
        controller.pause().resume()
        assertEquals("ready", text(R.id.textAntiLockStatus))
        assertEquals(AntiLockScreenManager.MODE_CLEAR, AntiLockScreenManager.mode(app))

        // While plugged in, no password is set. After the unplug, 3000 ms is more than the 1500 ms
        // the power monitor needs to confirm a disconnect, and then the password is reset to an
        // empty string.
        Fixtures.setBattery(plugged = true)
        homeAfterATick()
        advance(2000)
        assertNull(policy.lastSetPassword)
        Fixtures.setBattery(plugged = false)
        advance(3000)
        assertEquals("", policy.lastSetPassword)
    }

    @Test
    fun clearWhoseTokenSetupFailsNoLongerReportsPrevent() {
        // The app is owner through another of its components, so Android refuses the token.
        val policy = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        policy.setDeviceOwner(ComponentName(app.packageName, "${app.packageName}.OtherAdmin"))
        // The receiver is only an active admin here, not the owner.
        policy.setActiveAdmin(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        click(R.id.btnAntiLockPrevent)
        assertEquals(AntiLockScreenManager.MODE_PREVENT, AntiLockScreenManager.mode(app))

        click(R.id.btnAntiLockClear)
        assertEquals("Recovery setup failed: SecurityException", text(R.id.textAntiLockStatus))
        // A clear whose setup fails falls back to off, not to the earlier prevent mode.
        assertEquals(AntiLockScreenManager.MODE_OFF, AntiLockScreenManager.mode(app))
    }

    @Test
    fun licenceActivationIsRefusedByTheServerAndTheHomeStaysLocked() {
        LicenceServerStub.start().use { server ->
            SecurePrefs.setString(app, KioskPolicy.KEY_API_BASE_URL, server.url)
            admin.findViewById<TextView>(R.id.inputLicenseKey).text = "ABCD-EFGH-1234"
            click(R.id.btnActivateLicense)
            // Waits for the background thread to post its result; use closes the stub server
            // afterwards.
            Fixtures.idleUntil { text(R.id.textLicenseStatus).startsWith("Licence:") }
        }
        assertEquals("Licence: Invalid", text(R.id.textLicenseStatus))
        assertNull(SecurePrefs.getString(app, KioskPolicy.KEY_LICENSE_CERTIFICATE))
        // With no certificate stored, the home locks with the external-timer reason.
        assertEquals("External timer not activated", text(R.id.lockReason, homeAfterATick()))
    }

    @Test
    fun emptyLicenceKeyIsInvalidWithoutAskingTheServer() {
        SecurePrefs.setString(app, KioskPolicy.KEY_API_BASE_URL, "http://127.0.0.1:9")
        // A key made only of a space and a dash must come back Invalid. The exact text "Licence:
        // Invalid" carries no ": detail" part, so no network error took place.
        admin.findViewById<TextView>(R.id.inputLicenseKey).text = " - "
        click(R.id.btnActivateLicense)
        Fixtures.idleUntil { text(R.id.textLicenseStatus).startsWith("Licence:") }
        assertEquals("Licence: Invalid", text(R.id.textLicenseStatus))
    }

    @Test
    fun logsAreSwitchedShownNewestFirstAndCleared() {
        // Written while logging is off, so it must not appear later.
        AppLogger.log(app, "Test", "while off")
        click(R.id.switchAppLogs)
        assertTrue(AppLogger.isEnabled(app))
        AppLogger.log(app, "Test", "first")
        AppLogger.log(app, "Test", "second")
        // Pause then resume refreshes the log text through onResume.
        controller.pause().resume()
        val lines = text(R.id.textLogs).lines()
        // The newest line comes first.
        assertTrue(lines[0].endsWith("[INFO/Test] second"))
        assertTrue(lines[1].endsWith("[INFO/Test] first"))
        assertFalse(text(R.id.textLogs).contains("while off"))

        click(R.id.btnClearLogs)
        assertEquals("No log lines", text(R.id.textLogs))
    }
}
