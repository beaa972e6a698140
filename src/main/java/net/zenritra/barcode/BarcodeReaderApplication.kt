/*
 * Initializes Firebase and then Google Mobile Ads when the app process starts, registering a fixed
 * set of test device IDs before ads are initialized.
 */
package net.zenritra.barcode

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.FirebaseApp

class BarcodeReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)

        // The request configuration is applied before MobileAds.initialize, so it is already in
        // place during initialization.
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder().setTestDeviceIds(
                listOf(
                    "B3EEABB8EE11C2BE770B684D95219ECB",
                    "9489798C4AC6068A109356D7518A9378",
                    "4574C6A8889C17F01E47B916C5C0D4CA"
                )
            ).build()
        )
        MobileAds.initialize(this)
    }
}
