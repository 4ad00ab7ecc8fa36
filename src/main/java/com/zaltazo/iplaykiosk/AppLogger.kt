/*
 * Writes timestamped INFO and ERROR lines to a text file in the app's files directory. Writing is
 * gated by the app_logs_enabled preference unless an error is forced. All file work runs on one
 * single-thread executor, so appends, compaction, reads and clears run in submission order and
 * never overlap. Reads and clears block the caller until their task finishes.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import android.util.Log
import com.zaltazo.iplaykiosk.data.SecurePrefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object AppLogger {
    private const val LOG_FILE_NAME = "kiosk_app_logs.txt"
    // Events are appended immediately; the file is trimmed to the last MAX_LINES
    // lines once it reaches COMPACT_AFTER_BYTES or after 150 appends.
    private const val MAX_LINES = 600
    private const val COMPACT_AFTER_BYTES = 128 * 1024
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val logExecutor = Executors.newSingleThreadExecutor()
    /**
     * Touched only on the executor thread, so it needs no lock.
     */
    private var appendsSinceCompaction = 0

    fun isEnabled(context: Context): Boolean {
        return SecurePrefs.getBool(context, "app_logs_enabled", false)
    }

    fun log(context: Context, tag: String, message: String) {
        if (!isEnabled(context)) return
        append(context, "INFO", tag, message)
    }

    fun logError(context: Context, tag: String, message: String, throwable: Throwable? = null, force: Boolean = false) {
        if (!force && !isEnabled(context)) return
        val stack = throwable?.let { "\n${Log.getStackTraceString(it)}" }.orEmpty()
        append(context, "ERROR", tag, "$message$stack")
    }

    /**
     * Waits for earlier queued appends before reading, and any failure gives an empty list. The
     * filter is trimmed and matched case-insensitively, and the result is reversed so the newest
     * line comes first.
     */
    fun readLogs(context: Context, filter: String = ""): List<String> {
        val appContext = context.applicationContext
        val lines = runCatching {
            logExecutor.submit(Callable {
                val file = logFile(appContext)
                if (!file.exists()) emptyList()
                else file.readLines().takeLast(MAX_LINES)
            }).get()
        }.getOrDefault(emptyList())
        val query = filter.trim()
        val filtered = if (query.isBlank()) lines else lines.filter { it.contains(query, ignoreCase = true) }
        return filtered.asReversed()
    }

    fun clearLogs(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            logExecutor.submit(Runnable {
                logFile(appContext).writeText("")
                appendsSinceCompaction = 0
            }).get()
        }
    }

    private fun append(context: Context, level: String, tag: String, message: String) {
        val appContext = context.applicationContext
        // SimpleDateFormat is not thread-safe, so formatting is serialized on it. Each non-blank
        // line of a multi-line message, such as a stack trace, gets its own prefix, and a blank
        // message writes nothing.
        val entry = synchronized(timestampFormat) {
            message
                .lineSequence()
                .filter { it.isNotBlank() }
                .map { "${timestampFormat.format(Date())} [$level/$tag] $it" }
                .toList()
        }
        if (entry.isEmpty()) return
        logExecutor.execute {
            runCatching {
                val file = logFile(appContext)
                file.parentFile?.mkdirs()
                file.appendText(entry.joinToString(separator = "\n", postfix = "\n"))
                appendsSinceCompaction++
                if (file.length() >= COMPACT_AFTER_BYTES || appendsSinceCompaction >= 150) {
                    file.writeText(
                        file.readLines()
                            .takeLast(MAX_LINES)
                            .joinToString(separator = "\n", postfix = "\n")
                    )
                    appendsSinceCompaction = 0
                }
            }
        }
    }

    private fun logFile(context: Context): File = File(context.filesDir, LOG_FILE_NAME)
}
