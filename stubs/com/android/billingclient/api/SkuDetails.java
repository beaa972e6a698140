// Stand-in for Play Billing's SkuDetails: the Play Store billing service is not available here.
// The stand-in client makes one per asked SKU.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) { this.sku = sku; }
    public String getSku() { return sku; }
}
