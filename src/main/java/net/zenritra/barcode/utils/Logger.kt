/*
 * Thin wrapper over android.util.Log; stack traces go out at error level under the tag Logger.
 */
package net.zenritra.barcode.utils

import android.util.Log

/**
 * Writes to Android's log.
 */
object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun printStackTrace(throwable: Throwable) {
        Log.e(Logger::class.java.simpleName, Log.getStackTraceString(throwable))
    }
}
