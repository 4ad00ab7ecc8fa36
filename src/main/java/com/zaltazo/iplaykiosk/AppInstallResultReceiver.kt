/*
 * Handles the status broadcast for an install session, reading status, package name, session id
 * and message from the intent. A final result, meaning success or any status other than pending
 * user action, clears the foreground allowance, shows a toast and passes the result once to the
 * listener registered for that session id. Pending user action instead stores a ten-minute
 * allowance deadline and starts the confirmation activity, leaving the listener registered for the
 * later final result. The listener map lives in the companion object, so it is shared by all
 * receiver instances and guarded by synchronized blocks.
 */
package com.zaltazo.iplaykiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import com.zaltazo.iplaykiosk.data.SecurePrefs

/**
 * Broadcast receiver for package installer session results.
 *
 * When the platform requests a user confirmation, the package-installer UI is temporarily allowed
 * into the foreground and launched; final results are reported with a toast and to the listener
 * registered for the session.
 */
class AppInstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as failure, so such an intent takes the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val packageName = intent.getStringExtra(PACKAGE_NAME_EXTRA).orEmpty()
        // Becomes -1 when absent, which matches a listener only if one was registered under -1.
        val sessionId = intent.getIntExtra(SESSION_ID_EXTRA, -1)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        AppLogger.log(context, "AppInstallerDbg", "receiver status=$status session=$sessionId package=$packageName message=$message")
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                clearPackageInstallerForegroundAllowance(context)
                AppLogger.log(context, "AppInstallerDbg", "Install success package=$packageName")
                Toast.makeText(context, "Installed ${packageName.ifBlank { "app" }}", Toast.LENGTH_SHORT).show()
                notifyListener(sessionId, status, packageName, message)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and later use the typed overload; older versions need the deprecated
                // untyped call.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirmation != null) {
                    AppLogger.log(context, "AppInstallerDbg", "receiver pending user action session=$sessionId package=$packageName")
                    // The allowance is stored before the activity starts, so it is already in
                    // place when the installer UI comes forward.
                    allowPackageInstallerForeground(context)
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A launch failure is only logged; the allowance stays until its deadline or
                    // the next final result.
                    runCatching { context.startActivity(confirmation) }.onFailure { error ->
                        AppLogger.log(context, "AppInstallerDbg", "Unable to open install confirmation for $packageName: ${error.message}")
                    }
                } else {
                    AppLogger.log(context, "AppInstallerDbg", "Install confirmation missing for $packageName")
                }
            }
            else -> {
                clearPackageInstallerForegroundAllowance(context)
                AppLogger.log(context, "AppInstallerDbg", "Install failed package=$packageName status=$status message=$message")
                Toast.makeText(context, "Install failed${if (message.isBlank()) "" else ": $message"}", Toast.LENGTH_LONG).show()
                notifyListener(sessionId, status, packageName, message)
            }
        }
    }

    companion object {
        const val PACKAGE_NAME_EXTRA = "com.zaltazo.iplaykiosk.extra.APP_INSTALL_PACKAGE"
        const val SESSION_ID_EXTRA = "com.zaltazo.iplaykiosk.extra.APP_INSTALL_SESSION_ID"
        /**
         * 10 * 60 * 1000 = 600000 ms.
         */
        private const val PACKAGE_INSTALLER_ALLOW_MS = 10 * 60 * 1000L
        /**
         * One listener per session id; registering again for the same id replaces the earlier one.
         */
        private val listeners = mutableMapOf<Int, (InstallResult) -> Unit>()

        fun allowPackageInstallerForeground(context: Context) {
            // Stores an absolute wall-clock deadline, current time plus 600000 ms; writing 0
            // clears it.
            SecurePrefs.setLong(context, "external_activity_allow_until_ms", System.currentTimeMillis() + PACKAGE_INSTALLER_ALLOW_MS)
            AppLogger.log(context, "AppInstallerDbg", "package installer foreground allowed")
        }

        fun clearPackageInstallerForegroundAllowance(context: Context) {
            SecurePrefs.setLong(context, "external_activity_allow_until_ms", 0L)
            AppLogger.log(context, "AppInstallerDbg", "package installer foreground allowance cleared")
        }

        fun registerListener(sessionId: Int, listener: (InstallResult) -> Unit) {
            synchronized(listeners) { listeners[sessionId] = listener }
        }

        fun unregisterListener(sessionId: Int) {
            synchronized(listeners) { listeners.remove(sessionId) }
        }

        private fun notifyListener(sessionId: Int, status: Int, packageName: String, message: String) {
            // Removed under the lock and invoked outside it, so each listener fires at most once
            // and may call registerListener or unregisterListener without blocking.
            val listener = synchronized(listeners) { listeners.remove(sessionId) }
            listener?.invoke(InstallResult(sessionId, status, packageName, message))
        }
    }
}
