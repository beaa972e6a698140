/*
 * Creates a new Google Mobile Ads request with default builder settings on each call.
 */
package net.zenritra.barcode.utils

import com.google.android.gms.ads.AdRequest

object AdUtils {
    fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }
}
