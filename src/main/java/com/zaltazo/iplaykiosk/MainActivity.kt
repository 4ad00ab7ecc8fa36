/*
 * The kiosk home. Every second while it lives it samples external power, hands the sample to
 * AntiLockScreenManager, resolves the lock state from the stored settings and stores it; while
 * locked the reason covers the dashboard. The dashboard shows the allowed apps, with game-menu
 * artwork and group titles while app groups are on, and a tap launches the app.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import com.zaltazo.iplaykiosk.kiosk.KioskStateResolver
import com.zaltazo.iplaykiosk.kiosk.LockState
import com.zaltazo.iplaykiosk.model.AppEntry
import com.zaltazo.iplaykiosk.ui.DashboardAdapter

class MainActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so every tick runs on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapter: DashboardAdapter
    private lateinit var lockReason: TextView
    /**
     * The locked flag from the previous tick, used to spot the change from unlocked to locked.
     */
    private var wasLocked = false

    /**
     * Each run resolves and applies the state, then reposts itself 1000 ms later. It therefore
     * keeps ticking while the activity is paused, from onCreate until onDestroy removes it.
     */
    private val lockTicker = object : Runnable {
        override fun run() {
            applyLockState(resolveLockState())
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lockReason = findViewById(R.id.lockReason)
        // Starts empty; the entries arrive through loadApps on every resume.
        adapter = DashboardAdapter(emptyList()) { entry -> launchApp(entry) }
        findViewById<RecyclerView>(R.id.appGrid).apply {
            layoutManager = GridLayoutManager(this@MainActivity, 4)
            adapter = this@MainActivity.adapter
        }
        findViewById<View>(R.id.btnAdmin).setOnClickListener {
            startActivity(Intent(this, AdminActivity::class.java))
        }
        // The first tick runs as soon as the main looper gets to it, without waiting a second.
        handler.post(lockTicker)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows allowed apps that were changed on the admin screen as
        // soon as the home comes back.
        loadApps()
    }

    override fun onDestroy() {
        // Removes the pending tick so the handler stops running it after the activity is gone.
        handler.removeCallbacks(lockTicker)
        super.onDestroy()
    }

    private fun resolveLockState(): LockState {
        // Power is sampled once per tick. The same reading goes to AntiLockScreenManager and
        // becomes externalTimerCharging, so both see one value.
        val power = DirectExternalPowerMonitor.isPowerPresent(this)
        AntiLockScreenManager.onDirectExternalPowerSample(this, power)
        // One timestamp serves both the closing-time check and the resolver.
        val now = System.currentTimeMillis()
        val closingTimeActive = KioskPolicy.isPastClosingTime(
            enabled = SecurePrefs.getBool(this, KioskPolicy.KEY_CLOSING_TIME_ENABLED, false),
            closingHour = SecurePrefs.getInt(this, KioskPolicy.KEY_CLOSING_TIME_HOUR, KioskPolicy.DEFAULT_CLOSING_TIME_HOUR),
            closingMinute = SecurePrefs.getInt(this, KioskPolicy.KEY_CLOSING_TIME_MINUTE, KioskPolicy.DEFAULT_CLOSING_TIME_MINUTE),
            nowMs = now,
            openingHour = SecurePrefs.getInt(this, KioskPolicy.KEY_OPENING_TIME_HOUR, KioskPolicy.DEFAULT_OPENING_TIME_HOUR),
            openingMinute = SecurePrefs.getInt(this, KioskPolicy.KEY_OPENING_TIME_MINUTE, KioskPolicy.DEFAULT_OPENING_TIME_MINUTE),
        )
        // Missing settings read as 0L, false or the KioskPolicy defaults. A bound device means a
        // non-blank device id, and an active licence means a non-blank stored certificate, so an
        // activation that stored nothing leaves it inactive. Timer mode defaults to external, and
        // smart charging counts only when the feature flag and the stored setting are both on.
        return KioskStateResolver.resolve(
            nowMs = now,
            rentalUntilMs = SecurePrefs.getLong(this, KioskPolicy.KEY_RENTAL_UNTIL_MS, 0L),
            bleLockEnforced = SecurePrefs.getBool(this, KioskPolicy.KEY_BLE_LOCK_ENFORCE, false),
            hasBoundDevice = !SecurePrefs.getString(this, KioskPolicy.KEY_WIFI_DEVICE_ID).isNullOrBlank(),
            bleConnected = SecurePrefs.getBool(this, KioskPolicy.KEY_BLE_CONNECTED, false),
            lastHeartbeatMs = SecurePrefs.getLong(this, KioskPolicy.KEY_LAST_HEARTBEAT_MS, 0L),
            heartbeatTimeoutMs = SecurePrefs.getLong(this, KioskPolicy.KEY_HEARTBEAT_TIMEOUT_MS, KioskPolicy.DEFAULT_HEARTBEAT_TIMEOUT_MS),
            externalTimerMode = SecurePrefs.getString(this, KioskPolicy.KEY_VENDO_TIMER_MODE, KioskPolicy.VENDO_TIMER_MODE_EXTERNAL) ==
                KioskPolicy.VENDO_TIMER_MODE_EXTERNAL,
            externalTimerCharging = power,
            externalTimerLicenseActive = !SecurePrefs.getString(this, KioskPolicy.KEY_LICENSE_CERTIFICATE).isNullOrBlank(),
            smartChargingEnabled = FeatureFlags.isSmartChargingEnabled(this) &&
                SecurePrefs.getBool(this, KioskPolicy.KEY_SMART_CHARGING_ENABLED, false),
            smartChargingConnected = SecurePrefs.getBool(this, KioskPolicy.KEY_SMART_CHARGING_CONNECTED, false),
            smartChargingLastHeartbeatMs = SecurePrefs.getLong(this, KioskPolicy.KEY_SMART_CHARGING_LAST_HEARTBEAT_MS, 0L),
            smartChargingExternalLockAsserted = SecurePrefs.getBool(this, KioskPolicy.KEY_SMART_CHARGING_EXTERNAL_LOCK_ASSERTED, false),
            closingTimeActive = closingTimeActive,
        )
    }

    private fun applyLockState(state: LockState) {
        // The state and reason are written on every tick, so they are stored even while nothing
        // changes.
        SecurePrefs.setBool(this, KioskPolicy.KEY_IS_LOCKED, state.locked)
        SecurePrefs.setString(this, KioskPolicy.KEY_LAST_LOCK_REASON, state.reason)
        lockReason.text = state.reason
        // The reason covers the dashboard only while locked.
        lockReason.visibility = if (state.locked) View.VISIBLE else View.GONE
        // A new lock brings the home back over any other app, except the package installer while
        // its foreground allowance lasts.
        val inFront = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        // The allowance is an end timestamp, and the default 0 means none.
        val installerAllowed = System.currentTimeMillis() <
            SecurePrefs.getLong(this, KioskPolicy.KEY_EXTERNAL_ACTIVITY_ALLOW_UNTIL_MS, 0L)
        // The home is relaunched only when the lock is new and the home is not resumed. For
        // example, a lock that starts while a game is in front brings the home back once; later
        // locked ticks have wasLocked true and do nothing.
        if (state.locked && !wasLocked && !inFront && !installerAllowed) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
        // This is updated even when the relaunch was skipped for the installer. A lock that began
        // during the allowance therefore does not relaunch the home after the allowance ends.
        wasLocked = state.locked
    }

    private fun loadApps() {
        val allowed = allowedPackages(this)
        val artwork = AppGroupsStore.getAppArtwork(this)
        val groups = AppGroupsStore.getVisiblePortalGroups(this, allowed)
        val assignments = AppGroupsStore.getAssignments(this)
        // getApplicationInfo throws for a package that is no longer installed; the throw is caught
        // and that package is skipped.
        val entries = allowed.mapNotNull { packageName ->
            val info = runCatching { packageManager.getApplicationInfo(packageName, 0) }.getOrNull()
                ?: return@mapNotNull null
            val art = artwork[packageName]
            AppEntry(
                label = info.loadLabel(packageManager).toString(),
                packageName = packageName,
                icon = info.loadIcon(packageManager),
                displayLabel = art?.customDisplayName.orEmpty(),
                bannerImagePath = if (art?.customBannerEnabled == true) art.bannerImagePath else "",
                categoryLabel = groups.firstOrNull { packageName in assignments[it.id].orEmpty() }?.title.orEmpty(),
            )
        }.sortedBy { it.label.lowercase() }
        // The mode and card settings are set before update hands over the entries.
        adapter.setGameMenuMode(AppGroupsStore.isGroupModeEnabled(this))
        adapter.setGameMenuCardSizePercent(
            SecurePrefs.getInt(this, KioskPolicy.KEY_GAME_MENU_CARD_SIZE_PERCENT, KioskPolicy.DEFAULT_GAME_MENU_CARD_SIZE_PERCENT),
        )
        adapter.setGameMenuCardBackgroundPath(
            SecurePrefs.getString(this, KioskPolicy.KEY_GAME_MENU_APP_CARD_BACKGROUND_PATH).orEmpty(),
        )
        adapter.update(entries)
    }

    private fun launchApp(entry: AppEntry) {
        // A package with no launch intent is ignored, and a failing startActivity is swallowed.
        val intent = packageManager.getLaunchIntentForPackage(entry.packageName) ?: return
        runCatching { startActivity(intent) }
    }

    companion object {
        /** The allowed apps, saved by the admin screen as comma-separated package names. */
        private const val KEY_ALLOWED_PACKAGES = "allowed_packages"

        /**
         * Blank pieces are dropped, so a missing value gives an empty set and "a,,b" gives {a, b}.
         */
        fun allowedPackages(context: Context): MutableSet<String> =
            SecurePrefs.getString(context, KEY_ALLOWED_PACKAGES).orEmpty()
                .split(',').filter { it.isNotBlank() }.toMutableSet()

        fun saveAllowedPackages(context: Context, packages: Set<String>) {
            // Sorting before joining stores a given set as the same string whatever its iteration
            // order.
            SecurePrefs.setString(context, KEY_ALLOWED_PACKAGES, packages.sorted().joinToString(","))
        }
    }
}
