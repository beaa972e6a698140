/*
 * Holds one barcode history entry; the SerializedName keys fix the JSON field names that Gson
 * reads and writes in BarcodeHistoryPrefs.
 */
package net.zenritra.barcode.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class BarcodeHistory(
    @SerializedName("display_name")
    val displayName: String?,
    @SerializedName("raw_value")
    val rawValue: String?,
    @SerializedName("format")
    val format: Int,
    @SerializedName("value_format")
    val valueFormat: Int,
    @SerializedName("date")
    val date: Date?
) : Serializable
