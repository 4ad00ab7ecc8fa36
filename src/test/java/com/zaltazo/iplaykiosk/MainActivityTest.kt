/*
 * Drives MainActivity under Robolectric with two installed apps of which only one is allowed,
 * moving each home on 1000 ms so its first one-second tick decides the lock. The checks cover the
 * grid's cards, the shown and stored lock reason, launches from a card and the admin button,
 * closing time, the home bringing itself back when locked behind another app, the installer
 * allowance that prevents that, and app-group cards.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltazo.iplaykiosk.Fixtures.advance
import com.zaltazo.iplaykiosk.Fixtures.app
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/**
 * The screen size gives the grid room to lay out its cards, since a RecyclerView has child views
 * only after layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class MainActivityTest {
    @Before
    fun installApps() {
        Fixtures.installApp("com.example.alpha", "Alpha")
        Fixtures.installApp("com.example.beta", "Beta")
        // Beta is installed but not allowed, so a single card proves the filter.
        MainActivity.saveAllowedPackages(app, setOf("com.example.alpha"))
    }

    /**
     * setup takes the activity through create, start and resume, so this home is in front.
     */
    private fun startHome() = Robolectric.buildActivity(MainActivity::class.java).setup().also { advance(1000) }

    /**
     * Only laid-out grid children are read, each giving its shown non-blank texts in view order.
     */
    private fun cardTexts(activity: MainActivity): List<String> {
        val grid = activity.findViewById<RecyclerView>(R.id.appGrid)
        return (0 until grid.childCount).flatMap { Fixtures.shownTexts(grid.getChildAt(it)) }
    }

    private fun lockReason(activity: MainActivity) = activity.findViewById<TextView>(R.id.lockReason)

    @Test
    fun homeShowsAllowedAppsLaunchesThemAndShowsTheLockReason() {
        val activity = startHome().get()

        assertEquals(listOf("Alpha"), cardTexts(activity))
        val reason = lockReason(activity)
        assertEquals(View.VISIBLE, reason.visibility)
        // Without a licence the tick locks with this reason and stores both the locked flag and
        // the reason under the KioskPolicy keys.
        assertEquals("External timer not activated", reason.text.toString())
        assertTrue(SecurePrefs.getBool(app, KioskPolicy.KEY_IS_LOCKED, false))
        assertEquals("External timer not activated", SecurePrefs.getString(app, KioskPolicy.KEY_LAST_LOCK_REASON))
        assertNull("a home in front does not start itself again", shadowOf(activity).nextStartedActivity)

        // Each nextStartedActivity call consumes one record, so the two reads below see the card's
        // launch and then the admin screen.
        activity.findViewById<RecyclerView>(R.id.appGrid).getChildAt(0).performClick()
        assertEquals("com.example.alpha", shadowOf(activity).nextStartedActivity.component?.packageName)

        activity.findViewById<View>(R.id.btnAdmin).performClick()
        assertEquals(AdminActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun closingTimeReachedShowsOverTheApps() {
        // A closing time of this minute with the opening two minutes later: closed now.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        SecurePrefs.setBool(app, KioskPolicy.KEY_CLOSING_TIME_ENABLED, true)
        SecurePrefs.setInt(app, KioskPolicy.KEY_CLOSING_TIME_HOUR, now / 60)
        SecurePrefs.setInt(app, KioskPolicy.KEY_CLOSING_TIME_MINUTE, now % 60)
        SecurePrefs.setInt(app, KioskPolicy.KEY_OPENING_TIME_HOUR, (now + 2) / 60)
        SecurePrefs.setInt(app, KioskPolicy.KEY_OPENING_TIME_MINUTE, (now + 2) % 60)

        val activity = startHome().get()
        // Closing time is the reason shown even though the home is also unlicensed.
        assertEquals("Closing time reached", lockReason(activity).text.toString())
        assertEquals(View.VISIBLE, lockReason(activity).visibility)
    }

    /** A home that is created but not in front, after its first tick: unlicensed, it locks. */
    private fun coveredHomeAfterFirstTick(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).create().get().also { advance(1000) }

    @Test
    fun lockWhileAnotherAppIsInFrontBringsTheHomeBack() {
        val relaunch = shadowOf(coveredHomeAfterFirstTick()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        // The relaunch brings the existing home forward instead of starting another instance.
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun lockDuringTheInstallerAllowanceLeavesTheInstallerInFront() {
        // The allowance recorded for the package installer suppresses that relaunch.
        AppInstallResultReceiver.allowPackageInstallerForeground(app)
        assertNull(shadowOf(coveredHomeAfterFirstTick()).nextStartedActivity)
    }

    @Test
    fun appGroupsShowArtworkNameAndGroupTitle() {
        SecurePrefs.setBool(app, KioskPolicy.KEY_APP_GROUPS_ENABLED, true)
        SecurePrefs.setString(app, KioskPolicy.KEY_APP_GROUPS_JSON, """[{"id":"racing","title":"Racing"}]""")
        SecurePrefs.setString(app, KioskPolicy.KEY_APP_GROUP_ASSIGNMENTS_JSON, """{"racing":["com.example.alpha"]}""")
        AppGroupsStore.saveAppArtwork(
            app,
            mapOf("com.example.alpha" to PortalAppArtwork("com.example.alpha", customDisplayName = "Alpha Racer")),
        )

        val activity = startHome().get()
        // The grid's shown texts are the artwork's custom name for Alpha, replacing its label,
        // then the group's title.
        assertEquals(listOf("Alpha Racer", "Racing"), cardTexts(activity))
    }
}
