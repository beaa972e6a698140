// Stand-in for Play Billing's BillingFlowParams: the Play Store billing service is not available here.
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails skuDetails;

    private BillingFlowParams() { }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public BillingFlowParams build() { return params; }
    }
}
