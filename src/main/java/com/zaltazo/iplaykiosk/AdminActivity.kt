/*
 * The admin screen: picks the allowed apps (with their game-menu artwork while app groups are on),
 * selects the anti-lock screen mode, activates the licence and shows or clears the app logs.
 */
package com.zaltazo.iplaykiosk

import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.zaltazo.iplaykiosk.data.LicenseVerifier
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import com.zaltazo.iplaykiosk.model.AppEntry
import com.zaltazo.iplaykiosk.ui.AdminAppAdapter
import com.zaltazo.iplaykiosk.ui.GameMenuAppAdapter
import java.io.File

class AdminActivity : AppCompatActivity() {
    /**
     * The working set of allowed package names, loaded once in onCreate. The same object is handed
     * to whichever adapter showAppList builds, so both list views start from it.
     */
    private lateinit var selected: MutableSet<String>
    /**
     * Artwork keyed by package name. The game-menu adapter receives this same map, and
     * updateArtwork writes into it before saving the whole map.
     */
    private lateinit var artwork: MutableMap<String, PortalAppArtwork>
    private lateinit var launchableApps: List<AppEntry>
    private lateinit var appList: RecyclerView
    private lateinit var antiLockStatus: TextView
    private lateinit var logs: TextView
    private var gameMenuAdapter: GameMenuAppAdapter? = null
    /**
     * The package whose banner is being picked. It is set just before the picker launches and read
     * when the result arrives, because the GetContent result carries only the Uri.
     */
    private var bannerPackage: String? = null
    /**
     * Set when selectMode answered "confirmation_required", so that onResume checks whether that
     * confirmation has since finished.
     */
    private var antiLockConfirmationPending = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled pick (null Uri) or no pending package leaves the artwork
     * unchanged.
     */
    private val pickBanner = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val packageName = bannerPackage
        if (uri != null && packageName != null) saveBanner(packageName, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        selected = MainActivity.allowedPackages(this)
        artwork = AppGroupsStore.getAppArtwork(this)
        launchableApps = queryLaunchableApps()
        appList = findViewById<RecyclerView>(R.id.adminAppList).apply {
            layoutManager = LinearLayoutManager(this@AdminActivity)
        }
        findViewById<SwitchMaterial>(R.id.switchAppGroups).apply {
            isChecked = AppGroupsStore.isGroupModeEnabled(this@AdminActivity)
            setOnCheckedChangeListener { _, checked ->
                SecurePrefs.setBool(this@AdminActivity, KioskPolicy.KEY_APP_GROUPS_ENABLED, checked)
                showAppList()
            }
        }
        showAppList()

        antiLockStatus = findViewById(R.id.textAntiLockStatus)
        antiLockStatus.text = "Mode: ${AntiLockScreenManager.mode(this)}"
        // Each of the three buttons asks AntiLockScreenManager for its mode, and the returned
        // string is shown as the status as it stands.
        mapOf(
            R.id.btnAntiLockOff to AntiLockScreenManager.MODE_OFF,
            R.id.btnAntiLockPrevent to AntiLockScreenManager.MODE_PREVENT,
            R.id.btnAntiLockClear to AntiLockScreenManager.MODE_CLEAR,
        ).forEach { (buttonId, mode) ->
            findViewById<TextView>(buttonId).setOnClickListener {
                val answer = AntiLockScreenManager.selectMode(this, mode)
                // Only the exact answer "confirmation_required" arms the onResume check. Any other
                // answer, including one from a later button press, disarms it.
                antiLockConfirmationPending = answer == "confirmation_required"
                antiLockStatus.text = answer
            }
        }

        findViewById<TextView>(R.id.btnActivateLicense).setOnClickListener {
            // An empty field gives an empty key, which still goes through activateLicense.
            activateLicense(findViewById<TextInputEditText>(R.id.inputLicenseKey).text?.toString().orEmpty())
        }

        logs = findViewById(R.id.textLogs)
        findViewById<SwitchMaterial>(R.id.switchAppLogs).apply {
            isChecked = AppLogger.isEnabled(this@AdminActivity)
            setOnCheckedChangeListener { _, checked ->
                SecurePrefs.setBool(this@AdminActivity, KioskPolicy.KEY_APP_LOGS_ENABLED, checked)
                showLogs()
            }
        }
        findViewById<TextView>(R.id.btnClearLogs).setOnClickListener {
            AppLogger.clearLogs(this)
            showLogs()
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may have confirmed the reset token in the system screen meanwhile.
        if (antiLockConfirmationPending && AntiLockScreenManager.finishConfirmation(this)) {
            antiLockConfirmationPending = false
            antiLockStatus.text = "ready"
        }
        // Refreshed on every resume, so lines written while another screen was in front appear.
        showLogs()
    }

    /**
     * Lists apps that have a launcher activity, leaving out this app and keeping one entry per
     * package even when a package has several launcher activities. The list is sorted by
     * lowercased label, so "beta" sorts after "Alpha".
     */
    private fun queryLaunchableApps(): List<AppEntry> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map { info ->
                AppEntry(
                    label = info.loadLabel(packageManager).toString(),
                    packageName = info.activityInfo.packageName,
                    icon = info.loadIcon(packageManager),
                )
            }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * With group mode off, the plain selection list is built and gameMenuAdapter is cleared, so
     * updateArtwork refreshes nothing. With it on, the game-menu editor is built, and its banner
     * callbacks route through pickBanner and removeBanner.
     */
    private fun showAppList() {
        val saveSelection: (Set<String>) -> Unit = { MainActivity.saveAllowedPackages(this, it) }
        if (!AppGroupsStore.isGroupModeEnabled(this)) {
            gameMenuAdapter = null
            appList.adapter = AdminAppAdapter(launchableApps, selected, saveSelection)
            return
        }
        gameMenuAdapter = GameMenuAppAdapter(
            apps = launchableApps,
            selected = selected,
            artwork = artwork,
            onSelectionChanged = saveSelection,
            onArtworkChanged = { AppGroupsStore.saveAppArtwork(this, artwork) },
            onPickBanner = { entry ->
                bannerPackage = entry.packageName
                pickBanner.launch("image/*")
            },
            onRemoveBanner = { entry -> removeBanner(entry.packageName) },
        )
        appList.adapter = gameMenuAdapter
    }

    /**
     * The path is filesDir/banners/<packageName>, one file per package, so a new pick overwrites
     * that package's earlier banner.
     */
    private fun bannerFile(packageName: String) = File(File(filesDir, "banners"), packageName)

    private fun saveBanner(packageName: String, uri: Uri) {
        val file = bannerFile(packageName)
        // Any throw makes copied false and nothing else: a failed mkdirs or copy, or the !! when
        // openInputStream returns null. The artwork then keeps its old path.
        val copied = runCatching {
            file.parentFile?.mkdirs()
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        }.isSuccess
        if (!copied) return
        updateArtwork(packageName) { it.copy(bannerImagePath = file.absolutePath) }
    }

    private fun removeBanner(packageName: String) {
        bannerFile(packageName).delete()
        updateArtwork(packageName) { it.copy(bannerImagePath = "") }
    }

    /**
     * A package with no entry starts from PortalAppArtwork(packageName). The change is applied
     * with copy, so fields it does not touch, such as the display name, are kept. The whole map is
     * then saved and the adapter redrawn.
     */
    private fun updateArtwork(packageName: String, change: (PortalAppArtwork) -> PortalAppArtwork) {
        artwork[packageName] = change(artwork[packageName] ?: PortalAppArtwork(packageName))
        AppGroupsStore.saveAppArtwork(this, artwork)
        gameMenuAdapter?.refreshArtwork()
    }

    private fun activateLicense(key: String) {
        val status = findViewById<TextView>(R.id.textLicenseStatus)
        // Set on the UI thread before the network work starts.
        status.text = "Activating…"
        val baseUrl = SecurePrefs.getString(this, KioskPolicy.KEY_API_BASE_URL, KioskPolicy.DEFAULT_API_BASE_URL)
        @Suppress("DEPRECATION")
        val mac = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo?.macAddress.orEmpty()
        // The hardware id is the SHA-256 of the device's MAC.
        val hardwareId = LicenseVerifier.compute(mac)
        // Verification runs on a plain background thread, off the main thread. Only the final text
        // is posted back through runOnUiThread.
        Thread {
            val result = LicenseVerifier.verifyAndActivate(baseUrl, hardwareId, key)
            // Only Success stores anything. The licence type written is always the vendo type, and
            // of the key only the last four characters of its normalized form are kept.
            if (result is LicenseVerifier.ActivateResult.Success) {
                SecurePrefs.setString(this, KioskPolicy.KEY_LICENSE_UUID, result.licenseUuid)
                SecurePrefs.setString(this, KioskPolicy.KEY_LICENSE_CERTIFICATE, result.certificate)
                SecurePrefs.setString(this, KioskPolicy.KEY_LICENSE_HARDWARE_ID, hardwareId)
                SecurePrefs.setString(this, KioskPolicy.KEY_LICENSE_TYPE, KioskPolicy.PRODUCTION_TYPE_VENDO)
                SecurePrefs.setString(this, KioskPolicy.KEY_LICENSE_LAST4, LicenseVerifier.normalize(key).takeLast(4))
            }
            // Only a NetworkError appends ": detail". Any other result shows just its class's
            // simple name, such as "Licence: Invalid".
            val detail = (result as? LicenseVerifier.ActivateResult.NetworkError)?.detail?.let { ": $it" }.orEmpty()
            runOnUiThread { status.text = "Licence: ${result::class.simpleName}$detail" }
        }.start()
    }

    private fun showLogs() {
        // The lines are joined with newlines; with no lines at all, the placeholder is shown
        // instead.
        logs.text = AppLogger.readLogs(this).joinToString("\n").ifBlank { "No log lines" }
    }
}
