/*
 * Stores whether ads should be shown as a single boolean in a private SharedPreferences file, with
 * reads and writes using the same key.
 */
package net.zenritra.barcode.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Manage ad visibility data.
 */
object AdPrefs {
    private const val PREF_NAME = "ad_data"
    private const val PREF_KEY_AD_ENABLED = "ad_enabled"

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun isAdEnabled(context: Context): Boolean {
        val sp = getSharedPreferences(context)
        // Defaults to true, so ads stay on until a purchase stores false.
        return sp.getBoolean(PREF_KEY_AD_ENABLED, true)
    }

    fun setAdEnabled(context: Context, isEnable: Boolean) {
        val sp = getSharedPreferences(context)
        // apply() updates the in-memory value at once and writes it to disk in the background.
        sp.edit().putBoolean(PREF_KEY_AD_ENABLED, isEnable).apply()
    }
}
