package net.zenritra.barcode.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {
    private fun getClipboardManager(context: Context): ClipboardManager {
        return context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Returns the first item of the clip as text, or null when the clipboard is empty.
     */
    fun getTextFromClipboard(context: Context): String? {
        val clip = getClipboardManager(context).primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }

    fun setTextToClipboard(context: Context, text: String?) {
        getClipboardManager(context).setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
