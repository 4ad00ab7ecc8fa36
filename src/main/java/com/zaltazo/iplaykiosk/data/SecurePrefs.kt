/*
 * A thin key-value store over one private SharedPreferences file. Each getter reads a single key
 * and falls back to the caller's default, and each setter opens an editor, writes one key and
 * applies it. Because every call looks the file up by PREFS_NAME on the context it is given, any
 * activity or the application context reads and writes the same settings.
 */
package com.zaltazo.iplaykiosk.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings store: one private SharedPreferences file, read and written by key.
 */
object SecurePrefs {
    private const val PREFS_NAME = "kiosk_secure_prefs"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With no default given, a key that was never written reads as null.
     */
    fun getString(context: Context, key: String, defaultValue: String? = null): String? =
        prefs(context).getString(key, defaultValue)

    fun setString(context: Context, key: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk later, so a get that
        // follows right after sees the new value.
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBool(context: Context, key: String, defaultValue: Boolean): Boolean =
        prefs(context).getBoolean(key, defaultValue)

    fun setBool(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getLong(context: Context, key: String, defaultValue: Long): Long =
        prefs(context).getLong(key, defaultValue)

    fun setLong(context: Context, key: String, value: Long) {
        prefs(context).edit().putLong(key, value).apply()
    }

    fun getInt(context: Context, key: String, defaultValue: Int): Int =
        prefs(context).getInt(key, defaultValue)

    fun setInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }
}
