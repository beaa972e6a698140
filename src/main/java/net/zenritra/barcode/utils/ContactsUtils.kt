package net.zenritra.barcode.utils

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException

object ContactsUtils {
    /**
     * Reads everything at uri as text decoded with charSet. Returns null when uri is null, the
     * stream cannot be opened, the charset is unsupported or reading fails partway.
     */
    fun loadVCardData(context: Context, uri: Uri?, charSet: String): String? {
        if(uri == null) return null
        val contentResolver = context.contentResolver

        var reader: BufferedReader? = null
        try {
            reader = contentResolver.openInputStream(uri)?.let {
                BufferedReader(InputStreamReader(it, charSet), 8192)
            }
        } catch(e: FileNotFoundException) {
            Logger.printStackTrace(e)
        } catch(e: UnsupportedEncodingException) {
            Logger.printStackTrace(e)
        }
        if( reader == null ) return null

        val buffer = StringBuffer("")
        try {
            // Reads one character at a time. The 8192-char buffer serves most calls without
            // touching the stream.
            var ch = reader.read()
            while(ch != -1) {
                buffer.append(ch.toChar())
                ch = reader.read()
            }
        } catch(e: IOException) {
            Logger.printStackTrace(e)
            return null
        } finally {
            reader.close()
        }

        return buffer.toString()
    }
}
