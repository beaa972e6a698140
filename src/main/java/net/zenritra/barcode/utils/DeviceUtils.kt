/*
 * Classifies the device as a tablet when the smallest screen width in its current configuration is
 * at least 600dp, so 599dp is not.
 */
package net.zenritra.barcode.utils

import android.content.Context
import android.content.res.Configuration

object DeviceUtils {
    private fun getConfiguration(context: Context) : Configuration {
        return context.resources.configuration
    }

    fun isTablet(context: Context): Boolean {
        val smallestScreenWidthDp = getConfiguration(context).smallestScreenWidthDp
        return smallestScreenWidthDp >= 600
    }
}
