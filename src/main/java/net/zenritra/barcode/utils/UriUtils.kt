/*
 * Accepts a string as a URI only if it lacks spaces and newlines and parses with both scheme and
 * host.
 */
package net.zenritra.barcode.utils

import android.net.Uri

object UriUtils {
    fun isUriString(url: String?): Boolean {
        return url != null &&
                !url.contains(" ") &&
                !url.contains("\n") &&
                !Uri.parse(url).host.isNullOrEmpty() &&
                !Uri.parse(url).scheme.isNullOrEmpty()
    }
}
