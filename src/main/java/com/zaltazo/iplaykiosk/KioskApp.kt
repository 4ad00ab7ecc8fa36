/*
 * Sets up process-wide startup: it enforces ExternalOnlyMode, logs the start, and installs a crash
 * handler that records each uncaught exception before the previous handler runs.
 */
package com.zaltazo.iplaykiosk

import android.app.Application
import android.util.Log

class KioskApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ExternalOnlyMode.enforce(this)
        AppLogger.log(this, "KioskAppDbg", "Application started")
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first and called last, so the crash log and the restart
        // request (2,000 ms) both happen before default crash handling, which can end the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("KioskCrashDbg", "Uncaught exception on thread=${thread.name}", throwable)
            AppLogger.logError(
                this,
                "KioskCrashDbg",
                "Uncaught exception on thread=${thread.name}",
                throwable,
                force = true
            )

            // Best-effort: schedule a restart attempt before handing off to the default handler.
            runCatching { KioskRecovery.scheduleRestart(this, 2_000L) }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
