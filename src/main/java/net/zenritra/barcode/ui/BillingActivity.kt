/*
 * Runs the purchase of a single in-app item that turns ads off. onCreate builds the billing client
 * with this activity as its purchase listener and connects. A successful connection queries the
 * item's details and launches the purchase flow. onPurchasesUpdated then acknowledges new
 * purchases, records the ad setting in AdPrefs and closes the activity.
 */
package net.zenritra.barcode.ui

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

import net.zenritra.barcode.R
import net.zenritra.barcode.prefs.AdPrefs

/**
 * Activity to request purchase items.
 */
class BillingActivity : Activity(), PurchasesUpdatedListener {
    /**
     * Created in onCreate and used by every later call through !!, so those calls depend on
     * onCreate having run first.
     */
    private var billingClient: BillingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any content is set, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The Billing library requires enablePendingPurchases before build. Pending purchases then
        // reach onPurchasesUpdated and are filtered out there.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        startConnection()
    }

    private fun startConnection() {
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The purchase flow starts only after a successful connection, because detail
                // queries need a connected client.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    launchBillingFlow()
                }
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun launchBillingFlow() {
        val skuList = listOf("barcode_reader_ad_free_option")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                val skuDetails = skuDetailsList[0]
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                billingClient!!.launchBillingFlow(this@BillingActivity, flowParams)
            } else {
                Toast.makeText(this@BillingActivity, R.string.billing_failed_purchase, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Google Play refunds purchases that stay unacknowledged, so each newly completed purchase is
     * acknowledged here.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient!!.acknowledgePurchase(params) { }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Pending purchases are excluded, so ads are turned off only once a purchase
                // reaches the PURCHASED state.
                val completed = purchases.orEmpty().filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                if (completed.isNotEmpty()) {
                    completed.filter { !it.isAcknowledged }.forEach { acknowledgePurchase(it) }
                    AdPrefs.setAdEnabled(this@BillingActivity, false)
                    Toast.makeText(this@BillingActivity, R.string.billing_banner_ad_have_been_removed, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@BillingActivity, R.string.billing_failed_purchase, Toast.LENGTH_SHORT).show()
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(this@BillingActivity, R.string.billing_failed_purchase, Toast.LENGTH_SHORT).show()
            }
            // An already owned item also turns ads off, which restores the ad-free setting when
            // the item was bought earlier.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                AdPrefs.setAdEnabled(this@BillingActivity, false)
                Toast.makeText(this@BillingActivity, R.string.billing_banner_ad_have_been_removed, Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(this@BillingActivity, R.string.billing_failed_purchase, Toast.LENGTH_SHORT).show()
            }
        }

        // The activity closes after every purchase result, whatever the response code.
        finish()
    }
}
