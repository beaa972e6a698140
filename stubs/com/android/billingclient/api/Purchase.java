// Stand-in for Play Billing's Purchase: the Play Store billing service is not available here.
// Only a test makes one (public constructor) and hands it to BillingClient.setNextPurchaseResult.
package com.android.billingclient.api;

public final class Purchase {
    private final String purchaseToken;
    private final int purchaseState;
    private volatile boolean acknowledged;

    public Purchase(String purchaseToken, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() { return purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
    void markAcknowledged() { acknowledged = true; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() { }
    }
}
