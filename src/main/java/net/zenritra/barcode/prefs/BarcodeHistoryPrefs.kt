/*
 * Keeps the barcode history list as one Gson JSON string in private SharedPreferences. Every
 * change reads, edits and rewrites the whole list, so reads and writes must use the same date
 * pattern.
 */
package net.zenritra.barcode.prefs

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import net.zenritra.barcode.model.BarcodeHistory
import net.zenritra.barcode.utils.Logger

/**
 * Manage histories of barcodes.
 */
object BarcodeHistoryPrefs {
    private const val PREF_NAME = "barcode_history"
    private const val PREF_KEY_HISTORY = "history"
    private const val MAX_HISTORY_COUNT = 50

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun getHistories(context: Context): List<BarcodeHistory> {
        val sp = getSharedPreferences(context)
        val json = sp.getString(PREF_KEY_HISTORY, null)
        // A missing or empty stored value returns a fresh empty list without parsing.
        if (json.isNullOrEmpty()) {
            return ArrayList()
        }

        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create()
        var history: List<BarcodeHistory> = ArrayList()
        // Malformed JSON is logged and the empty list is returned, so a corrupt value reads as no
        // history.
        try {
            history = gson.fromJson(json,
                object : TypeToken<List<BarcodeHistory>>() {}.type
            )
        } catch (e: JsonSyntaxException) {
            Logger.printStackTrace(e)
        }

        return history
    }

    fun saveHistories(context: Context, histories: List<BarcodeHistory>) {
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
        // Only the first MAX_HISTORY_COUNT entries are kept: a 60-entry list saves entries 0 to 49
        // and drops the last 10.
        val json = gson.toJson(histories.take(MAX_HISTORY_COUNT))

        val sp = getSharedPreferences(context)
        sp.edit().putString(PREF_KEY_HISTORY, json).apply()
    }

    fun removeHistory(context: Context, history: BarcodeHistory) {
        val histories = getHistories(context).toMutableList()
        // Removes every entry whose rawValue matches, not just one. The filter builds a separate
        // list, so the loop never removes items from the list it is iterating.
        histories.filter {
            it.rawValue == history.rawValue
        }.forEach {
            histories.remove(it)
        }

        saveHistories(context, histories)
    }
}
