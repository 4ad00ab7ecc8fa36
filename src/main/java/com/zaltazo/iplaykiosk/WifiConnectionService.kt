/*
 * Runs a foreground service that keeps the kiosk in HTTP contact with a Wi-Fi pulse board by
 * polling it once a second and by sending commands and filter config on request. The companion
 * object's helpers build intents, and onStartCommand routes each action to one request method.
 * Each request runs on its own thread through runRequest. Replies pass through handleWifiPayload,
 * which writes connection state, credit counts and session data to SecurePrefs and
 * CentralizeSessionState. In-flight flags and last-run timestamps throttle the work, and any call
 * made while the production mode does not need this link marks the board disconnected and stops
 * the service.
 */
package com.zaltazo.iplaykiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zaltazo.iplaykiosk.data.SecurePrefs
import com.zaltazo.iplaykiosk.kiosk.CentralizeSessionState
import com.zaltazo.iplaykiosk.kiosk.KioskPolicy
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * onCreate enters the foreground and starts the loop, onStartCommand handles one action per
 * intent, and onDestroy stops the loop and wipes the stored connection and session state.
 */
class WifiConnectionService : Service() {
    /**
     * Bound to the main looper, so the maintenance loop and the status poll that follows a command
     * run on the main thread; network I/O runs on separate threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each flag is set before its worker thread starts and cleared once that thread's request
     * returns, so at most one request of each kind is outstanding. Calls made in between return at
     * once and are not queued.
     */
    private var commandRequestInFlight = false
    private var statusRequestInFlight = false
    private var creditRequestInFlight = false
    /**
     * Each timestamp is in epoch milliseconds and starts at 0, so the first call always passes its
     * throttle.
     */
    private var lastCreditPollMs = 0L
    private var lastStatusPollMs = 0L
    private var lastEnsureConnectionMs = 0L
    /**
     * Holds the last CFG payload that drew a reply. It stays null until the first such reply, so
     * the first sync always sends.
     */
    private var lastSentConfigSignature: String? = null

    /**
     * The loop ticks every second, but each poll keeps its own throttle. With ticks at 0, 1000 and
     * 2000 ms, credit (1200 ms gap) is read at 0 and 2000. Status (2500 ms gap) is read at 0 and
     * then at 3000.
     */
    private val maintenanceRunnable = object : Runnable {
        override fun run() {
            ensureWifiConnection()
            pollStatus()
            pollCredit()
            // Reposts itself after its work. The loop ends only when onDestroy removes it, because
            // stopSelf alone leaves it queued until the service is destroyed.
            handler.postDelayed(this, 1_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // If channel setup, the foreground start or the first post throws, the connected flag is
        // cleared and the service stops, so it never runs without its notification.
        runCatching {
            createNotificationChannel()
            startForeground(NOTIFICATION_ID, buildNotification())
            // Posts the first tick at once rather than after a delay.
            handler.post(maintenanceRunnable)
        }.onFailure {
            SecurePrefs.setBool(this, "ble_connected", false)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching {
            when (intent?.action) {
                // A null action is what the system delivers when it restarts a sticky service, so
                // it is treated like an explicit start.
                ACTION_START, null -> ensureWifiConnection(force = true)
                ACTION_ENSURE_CONNECTION -> ensureWifiConnection(force = true)
                ACTION_SYNC_CONFIG -> sendConfigSync()
                ACTION_READ_CREDIT -> pollCredit(force = true)
                ACTION_READ_STATUS -> pollStatus(force = true)
                // Drops the connected flag but keeps the heartbeat time and session data, then
                // re-runs the precondition check at once.
                ACTION_RESET_CONNECTION -> {
                    markDisconnected(clearHeartbeat = false)
                    ensureWifiConnection(force = true)
                }
                ACTION_SEND_COMMAND -> {
                    // A missing or blank payload sends nothing.
                    val payload = intent?.getStringExtra(EXTRA_PAYLOAD).orEmpty()
                    if (payload.isNotBlank()) {
                        sendWifiCommand(payload)
                    }
                }
                ACTION_STOP -> {
                    stopSelf()
                    // Returns START_NOT_STICKY so the system does not recreate a service that was
                    // stopped on purpose.
                    return START_NOT_STICKY
                }
            }
        }.onFailure {
            // Any exception while handling an action clears the connected flag, keeps the
            // heartbeat and session data, and stops the service.
            markDisconnected(clearHeartbeat = false)
            stopSelf()
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Asks KioskRecovery to schedule a restart before the default handling runs.
        KioskRecovery.scheduleRestart(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Removing the callback first keeps the loop from reposting while the state below is
        // wiped.
        handler.removeCallbacks(maintenanceRunnable)
        stopForeground(STOP_FOREGROUND_REMOVE)
        markDisconnected(clearHeartbeat = true)
        super.onDestroy()
    }

    /**
     * Sends no request itself. It only checks the preconditions and updates the flag and
     * notification. Leaving Wi-Fi keeps the heartbeat and session data, while a blank base URL
     * clears them. force skips the 1200 ms throttle.
     */
    private fun ensureWifiConnection(force: Boolean = false) {
        if (!shouldMaintainPulseWifiConnection()) {
            markDisconnected(clearHeartbeat = true)
            stopSelf()
            return
        }
        val now = System.currentTimeMillis()
        // Example: a previous run at 10000 ms and a tick at 11000 ms give 1000 < 1200, so the
        // check is skipped.
        if (!force && now - lastEnsureConnectionMs < 1_200L) {
            return
        }
        lastEnsureConnectionMs = now

        if (!hasWifiTransport()) {
            logTransport("Wi-Fi service: device not on Wi-Fi transport")
            markDisconnected(clearHeartbeat = false)
            updateNotification()
            return
        }

        if (wifiBaseUrl().isBlank()) {
            logTransport("Wi-Fi service: no base URL configured")
            markDisconnected(clearHeartbeat = true)
            updateNotification()
            return
        }
    }

    private fun pollStatus(force: Boolean = false) {
        if (!shouldMaintainPulseWifiConnection()) {
            markDisconnected(clearHeartbeat = true)
            stopSelf()
            return
        }
        // These checks come before the throttle, so a skipped call does not move lastStatusPollMs.
        if (statusRequestInFlight || wifiBaseUrl().isBlank()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastStatusPollMs < 2_500L) return
        lastStatusPollMs = now
        statusRequestInFlight = true
        Thread {
            val responseBody = runRequest("GET", "/status")
            // The flag is cleared on the worker thread as soon as runRequest returns, before the
            // reply is handled.
            statusRequestInFlight = false
            if (responseBody == null) {
                logTransport("Wi-Fi GET /status failed")
                // A failed status read is what marks the link down in normal polling, and it keeps
                // the heartbeat and session data.
                markDisconnected(clearHeartbeat = false)
                return@Thread
            }
            handleWifiPayload(responseBody)
        }.start()
    }

    private fun pollCredit(force: Boolean = false) {
        if (!shouldMaintainPulseWifiConnection()) {
            markDisconnected(clearHeartbeat = true)
            stopSelf()
            return
        }
        if (creditRequestInFlight || wifiBaseUrl().isBlank()) return
        val now = System.currentTimeMillis()
        if (!force && now - lastCreditPollMs < 1_200L) return
        lastCreditPollMs = now
        // Every credit read that passes the throttle is logged, including each one from the loop.
        logTransport("Wi-Fi GET /credit requested force=$force")
        creditRequestInFlight = true
        Thread {
            val responseBody = runRequest("GET", "/credit")
            creditRequestInFlight = false
            // A failed credit read is dropped without touching the connection state; only status
            // and command failures mark the link down.
            if (responseBody == null) return@Thread
            handleWifiPayload(responseBody)
        }.start()
    }

    private fun sendWifiCommand(payload: String) {
        if (!shouldMaintainPulseWifiConnection()) {
            logTransport("Wi-Fi command ignored because pulse Wi-Fi service is disabled for current mode payload=$payload")
            markDisconnected(clearHeartbeat = true)
            stopSelf()
            return
        }
        // A second command sent while one is outstanding is logged and lost rather than retried.
        if (commandRequestInFlight) {
            logTransport("Wi-Fi POST /command skipped (in-flight) payload=$payload")
            return
        }
        if (wifiBaseUrl().isBlank()) return
        commandRequestInFlight = true
        Thread {
            val responseBody = runRequest("POST", "/command", payload)
            commandRequestInFlight = false
            if (responseBody == null) {
                logTransport("Wi-Fi POST /command failed payload=$payload")
                markDisconnected(clearHeartbeat = false)
                return@Thread
            }
            handleWifiPayload(responseBody)
            // A successful command is followed by a forced status read on the main thread, which
            // skips the 2500 ms throttle but still yields to a status request already in flight.
            handler.post { pollStatus(force = true) }
        }.start()
    }

    private fun sendConfigSync() {
        if (!shouldMaintainPulseWifiConnection()) {
            markDisconnected(clearHeartbeat = true)
            stopSelf()
            return
        }
        if (wifiBaseUrl().isBlank()) return
        // The migration runs first so that the payload built next carries any value it rewrote.
        migrateLegacyPulseFilterDefaultsIfNeeded()
        val payload = buildPulseFilterConfigPayload()
        // Deduplication compares exact strings, so the same three clamped values produce an
        // identical CFG line and no request is made.
        if (payload == lastSentConfigSignature) {
            logTransport("Wi-Fi POST /config skipped (unchanged) payload=$payload")
            return
        }
        // No in-flight flag guards config sends, so two quick syncs with a changed payload can
        // both post.
        Thread {
            val responseBody = runRequest("POST", "/config", payload)
            if (responseBody == null) return@Thread
            // The signature is stored only after a reply body arrives, so a failed send is tried
            // again on the next sync.
            lastSentConfigSignature = payload
            handleWifiPayload(responseBody)
        }.start()
    }

    /**
     * Returns the trimmed body for any status code that yields a stream, error codes included, so
     * callers treat an error body as a payload. It returns null when an exception occurs or when
     * no stream exists.
     */
    private fun runRequest(method: String, path: String, body: String? = null): String? {
        return runCatching {
            val connection = (URL(wifiBaseUrl() + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 2_500
                readTimeout = 2_500
                doInput = true
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    // Writing the body opens the connection, so connect failures surface here and
                    // runRequest catches them. Kotlin's toByteArray encodes UTF-8, which matches
                    // the declared charset.
                    outputStream.use { it.write(body.toByteArray()) }
                }
            }
            val code = connection.responseCode
            // Codes 200 to 299 read the normal stream; any other code reads errorStream, which can
            // be null and then gives a null response.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { input ->
                BufferedReader(InputStreamReader(input)).use { reader -> reader.readText().trim() }
            }
            connection.disconnect()
            // The logged body is cut to 160 characters; the full body is still returned.
            logTransport("Wi-Fi $method $path -> $code ${response.orEmpty().take(160)}")
            response
        }.onFailure {
            // UnknownHostException gets a fixed label. Other failures use their message or,
            // lacking one, the exception class name.
            val reason = if (it is UnknownHostException) "unknown host" else (it.message ?: it.javaClass.simpleName)
            logTransport("Wi-Fi $method $path failed: $reason")
        }.getOrNull()
    }

    /**
     * Text starting with "{" is parsed as JSON; other text must match one of the line forms below.
     * Unmatched text is ignored and does not mark the link connected.
     */
    private fun handleWifiPayload(payload: String) {
        val trimmed = payload.trim()
        if (trimmed.isBlank()) return
        if (trimmed.startsWith("{")) {
            handleJsonPayload(trimmed)
            return
        }
        when {
            trimmed.startsWith("CREDIT:") -> {
                // "CREDIT: 42" stores 42. A non-numeric count such as "CREDIT:x" returns before
                // the link is marked connected.
                val count = trimmed.substringAfter("CREDIT:").trim().toLongOrNull() ?: return
                markConnected()
                SecurePrefs.setLong(this, "last_credit_sync_ms", System.currentTimeMillis())
                SecurePrefs.setLong(this, "last_pulse_count", count)
                logTransport("Received CREDIT payload count=$count")
            }
            // Accepts any text starting with "HEARTBEAT", or "OK" in any letter case.
            trimmed.startsWith("HEARTBEAT") || trimmed.equals("OK", ignoreCase = true) -> {
                markConnected()
                logTransport("Received heartbeat payload=$trimmed")
            }
        }
    }

    private fun handleJsonPayload(payload: String) {
        // Invalid JSON is ignored. Any valid object, even one with none of the keys below, marks
        // the link connected.
        val root = runCatching { JSONObject(payload) }.getOrNull() ?: return
        val existingDeviceId = SecurePrefs.getString(this, "wifi_device_id").orEmpty().trim()
        val actualDeviceId = root.optString("deviceId").trim()
        // The stored device id always takes the latest non-blank reported id, with a log line when
        // it changes. A blank reported id leaves the stored one unchanged.
        if (existingDeviceId.isNotBlank() && actualDeviceId.isNotBlank() && existingDeviceId != actualDeviceId) {
            logTransport("Wi-Fi deviceId mismatch rebinding expected=$existingDeviceId actual=$actualDeviceId")
            SecurePrefs.setString(this, "wifi_device_id", actualDeviceId)
        } else if (actualDeviceId.isNotBlank() && existingDeviceId.isBlank()) {
            SecurePrefs.setString(this, "wifi_device_id", actualDeviceId)
        }
        markConnected()
        // Both "credit" and "pulseCount" write last_pulse_count, and pulseCount is applied second:
        // {"credit":5,"pulseCount":7} stores 7. org.json's optLong gives 0 for a value it cannot
        // convert.
        if (root.has("credit")) {
            val credit = root.optLong("credit")
            SecurePrefs.setLong(this, "last_pulse_count", credit)
            SecurePrefs.setLong(this, "last_credit_sync_ms", System.currentTimeMillis())
            logTransport("Received JSON credit=$credit")
        }
        if (root.has("pulseCount")) {
            val pulseCount = root.optLong("pulseCount")
            SecurePrefs.setLong(this, "last_pulse_count", pulseCount)
            SecurePrefs.setLong(this, "last_credit_sync_ms", System.currentTimeMillis())
            logTransport("Received JSON pulseCount=$pulseCount")
        }
        // coinEnabled is only logged and is not stored.
        if (root.has("coinEnabled")) {
            val coinEnabled = root.optBoolean("coinEnabled", false)
            logTransport("Received JSON coinEnabled=$coinEnabled")
        }
        if (root.has("uartBridgeOnline")) {
            val online = root.optBoolean("uartBridgeOnline", false)
            logTransport("Centralize bridge online=$online")
            logCentralizeTransport("bridge online=$online")
        }
        // Logs any command outcome fields, using settled=true, timedOut=false and empty strings
        // for the missing ones.
        if (root.has("commandSettled") || root.has("commandTimedOut") || root.has("error")) {
            logCentralizeTransport(
                "command settled=${root.optBoolean("commandSettled", true)} " +
                    "timedOut=${root.optBoolean("commandTimedOut", false)} " +
                    "requestedOwner=${root.optString("requestedOwner", "")} " +
                    "error=${root.optString("error", "")}",
            )
        }
        // If both session keys arrive, the first update pairs the new active flag with the stored
        // owner, and the second pairs it with the new owner, so the final state matches the
        // payload.
        if (root.has("sessionActive")) {
            val active = root.optBoolean("sessionActive", false)
            SecurePrefs.setBool(this, "centralize_session_active", active)
            val owner = SecurePrefs.getString(this, "centralize_session_owner", "")
            CentralizeSessionState.update(active, owner ?: "")
            logTransport("Centralize status sessionActive=$active")
        }
        if (root.has("sessionOwner")) {
            val owner = root.optString("sessionOwner", "")
            SecurePrefs.setString(this, "centralize_session_owner", owner)
            val active = SecurePrefs.getBool(this, "centralize_session_active", false)
            CentralizeSessionState.update(active, owner)
            logTransport("Centralize status sessionOwner=$owner")
        }
    }

    private fun markConnected() {
        // Logs only on a change from disconnected, but refreshes the heartbeat time and rebuilds
        // the notification on every call.
        if (!SecurePrefs.getBool(this, "ble_connected", false)) {
            logTransport("Wi-Fi marked connected")
        }
        SecurePrefs.setBool(this, "ble_connected", true)
        SecurePrefs.setLong(this, "last_heartbeat_ms", System.currentTimeMillis())
        updateNotification()
    }

    /**
     * With clearHeartbeat true, this also resets the heartbeat time to 0 and clears the stored and
     * in-memory session owner and active flag.
     */
    private fun markDisconnected(clearHeartbeat: Boolean) {
        if (SecurePrefs.getBool(this, "ble_connected", false)) {
            logTransport("Wi-Fi marked disconnected")
        }
        SecurePrefs.setBool(this, "ble_connected", false)
        if (clearHeartbeat) {
            SecurePrefs.setLong(this, "last_heartbeat_ms", 0L)
            SecurePrefs.setBool(this, "centralize_session_active", false)
            SecurePrefs.setString(this, "centralize_session_owner", "")
            CentralizeSessionState.clear()
        }
        updateNotification()
    }

    private fun wifiBaseUrl(): String {
        return SecurePrefs.getString(this, "wifi_base_url", "http://192.168.1.50").orEmpty().trim().trimEnd('/')
    }

    private fun buildPulseFilterConfigPayload(): String {
        // Each stored value is clamped before sending: debounce_us 100 becomes 500 and
        // min_valid_gap_us 500000 becomes 300000. The result is "CFG," followed by the three
        // values separated by commas.
        val coinDoneMs = SecurePrefs.getInt(this, "coin_done_ms", KioskPolicy.DEFAULT_COIN_DONE_MS).coerceIn(80, 2000)
        val debounceUs = SecurePrefs.getInt(this, "debounce_us", KioskPolicy.DEFAULT_DEBOUNCE_US).coerceIn(500, 20000)
        val minValidGapUs = SecurePrefs.getInt(this, "min_valid_gap_us", KioskPolicy.DEFAULT_MIN_VALID_GAP_US).coerceIn(10000, 300000)
        return "CFG,$coinDoneMs,$debounceUs,$minValidGapUs"
    }

    /**
     * Acts only when all three stored values equal the exact trio below, and then rewrites
     * coin_done_ms alone. If debounce_us is 3500, nothing changes.
     */
    private fun migrateLegacyPulseFilterDefaultsIfNeeded() {
        val coinDoneMs = SecurePrefs.getInt(this, "coin_done_ms", KioskPolicy.DEFAULT_COIN_DONE_MS)
        val debounceUs = SecurePrefs.getInt(this, "debounce_us", KioskPolicy.DEFAULT_DEBOUNCE_US)
        val minValidGapUs = SecurePrefs.getInt(this, "min_valid_gap_us", KioskPolicy.DEFAULT_MIN_VALID_GAP_US)
        val looksLikeLegacyDefaults =
            coinDoneMs == 300 &&
                debounceUs == 3000 &&
                minValidGapUs == 60000
        if (!looksLikeLegacyDefaults) return
        SecurePrefs.setInt(this, "coin_done_ms", KioskPolicy.DEFAULT_COIN_DONE_MS)
        logTransport("Migrated legacy coin pulse window 300ms -> 180ms")
    }

    private fun isCloudMemberMode(): Boolean {
        return SecurePrefs.getString(this, "production_type", "vendo") == "cloud_member"
    }

    /**
     * True only for production type "vendo" with timer mode "external", and missing values default
     * to exactly that pair.
     */
    private fun isVendoExternalTimerMode(): Boolean {
        return SecurePrefs.getString(this, "production_type", "vendo") == "vendo" &&
            SecurePrefs.getString(this, "vendo_timer_mode", "external") == "external"
    }

    private fun currentPulseCommunicationMode(): String {
        return "wifi"
    }

    /**
     * Since the mode helper always returns "wifi", the service is kept only when neither
     * cloud-member nor vendo external-timer mode applies.
     */
    private fun shouldMaintainPulseWifiConnection(): Boolean {
        if (isCloudMemberMode()) return false
        if (isVendoExternalTimerMode()) return false
        return currentPulseCommunicationMode() == "wifi"
    }

    /**
     * Checks only the active network, so Wi-Fi that is connected but not the default network
     * returns false.
     */
    private fun hasWifiTransport(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Uses IMPORTANCE_LOW. Creating a channel whose id already exists does not add a second
     * channel.
     */
    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Wi-Fi ESP32 Connection",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun buildNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 2 together with FLAG_UPDATE_CURRENT means each rebuild replaces this
        // pending intent's extras and does not add a new one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            2,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
        )

        val isConnected = SecurePrefs.getBool(this, "ble_connected", false)
        // A blank base URL outranks the connected flag, so a stale true flag still shows the
        // missing-endpoint text.
        val contentText = when {
            wifiBaseUrl().isBlank() -> "No Wi-Fi endpoint configured"
            isConnected -> "ESP32 Wi-Fi connected"
            else -> "Reconnecting to Wi-Fi ESP32"
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("iPlay Kiosk Wi-Fi")
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Reuses NOTIFICATION_ID, so each update replaces the foreground notification in place.
     */
    private fun updateNotification() {
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun pendingIntentImmutableFlag(): Int {
        return PendingIntent.FLAG_IMMUTABLE
    }

    private fun logTransport(message: String) {
        AppLogger.log(this, "WifiServiceDbg", message)
    }

    /**
     * Prefixes "[CENTRALIZE]" and uses its own tag, so these lines can be filtered apart from the
     * general Wi-Fi log.
     */
    private fun logCentralizeTransport(message: String) {
        AppLogger.log(this, "CentralizeInsertCoinDbg", "[CENTRALIZE] $message")
    }

    /**
     * The public helpers below are the only way other code reaches this service; each one sends an
     * intent, and stop calls stopService.
     */
    companion object {
        private const val CHANNEL_ID = "wifi_connection_service"
        private const val NOTIFICATION_ID = 3013
        private const val ACTION_START = "com.zaltazo.iplaykiosk.action.WIFI_START"
        private const val ACTION_STOP = "com.zaltazo.iplaykiosk.action.WIFI_STOP"
        private const val ACTION_ENSURE_CONNECTION = "com.zaltazo.iplaykiosk.action.WIFI_ENSURE"
        private const val ACTION_SYNC_CONFIG = "com.zaltazo.iplaykiosk.action.WIFI_SYNC_CONFIG"
        private const val ACTION_READ_CREDIT = "com.zaltazo.iplaykiosk.action.WIFI_READ_CREDIT"
        private const val ACTION_READ_STATUS = "com.zaltazo.iplaykiosk.action.WIFI_READ_STATUS"
        private const val ACTION_RESET_CONNECTION = "com.zaltazo.iplaykiosk.action.WIFI_RESET"
        private const val ACTION_SEND_COMMAND = "com.zaltazo.iplaykiosk.action.WIFI_SEND_COMMAND"
        private const val EXTRA_PAYLOAD = "payload"

        fun start(context: Context) = dispatch(context, ACTION_START)

        fun stop(context: Context) {
            // Calls stopService directly, which leads to onDestroy without going through the
            // ACTION_STOP branch.
            context.stopService(Intent(context, WifiConnectionService::class.java))
        }

        fun ensureConnection(context: Context) = dispatch(context, ACTION_ENSURE_CONNECTION)

        fun syncConfig(context: Context) = dispatch(context, ACTION_SYNC_CONFIG)

        fun requestCreditRead(context: Context) = dispatch(context, ACTION_READ_CREDIT)

        fun requestStatusRead(context: Context) = dispatch(context, ACTION_READ_STATUS)

        fun resetConnection(context: Context) = dispatch(context, ACTION_RESET_CONNECTION)

        fun sendCommand(context: Context, payload: String) {
            val intent = Intent(context, WifiConnectionService::class.java).apply {
                action = ACTION_SEND_COMMAND
                putExtra(EXTRA_PAYLOAD, payload)
            }
            // Uses a plain startService, since only ACTION_START asks for a foreground start.
            startIntent(context, intent)
        }

        private fun dispatch(context: Context, action: String) {
            val intent = Intent(context, WifiConnectionService::class.java).apply {
                this.action = action
            }
            // Only ACTION_START goes through startForegroundService, which requires onCreate to
            // call startForeground; the other actions use startService.
            startIntent(context, intent, requireForegroundStart = action == ACTION_START)
        }

        private fun startIntent(context: Context, intent: Intent, requireForegroundStart: Boolean = false) {
            if (requireForegroundStart) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
