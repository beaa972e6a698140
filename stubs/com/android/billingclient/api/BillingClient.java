// Stand-in for Play Billing's BillingClient: the Play Store billing service is not available here.
// Setup answers OK, a SKU query answers the asked SKUs, a purchase flow answers unpaid (OK, no
// purchase); only a test's setNextPurchaseResult call changes that. Answers go to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static BillingResult nextFlowResult;
    private static List<Purchase> nextFlowPurchases;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> delivered = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** Test hook: the next purchase flow (of any client) answers this, once. */
    public static synchronized void setNextPurchaseResult(int responseCode, List<Purchase> purchases) {
        nextFlowResult = new BillingResult(responseCode);
        nextFlowPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    /**
     * The context is ignored here, while the real newBuilder keeps it to reach the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = ok();
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (nextFlowResult != null) {
                result = nextFlowResult;
                purchases = nextFlowPurchases;
                nextFlowResult = null;
                nextFlowPurchases = null;
            }
        }
        if (purchases != null) delivered.addAll(purchases);
        BillingResult answer = result;
        List<Purchase> answered = purchases;
        if (listener != null) mainHandler.post(() -> listener.onPurchasesUpdated(answer, answered));
        // Always returns OK and opens no purchase screen, unlike the real call, which shows the
        // Play Store flow and can return an error code.
        return ok();
    }

    /** Answers OK; a delivered Purchase with this token then reports isAcknowledged() true. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            for (Purchase p : delivered) {
                if (p.getPurchaseToken() != null && p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.markAcknowledged();
                }
            }
            responseListener.onAcknowledgePurchaseResponse(ok());
        });
    }

    private static BillingResult ok() { return new BillingResult(BillingResponseCode.OK); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() { }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Does nothing here, whereas the real call enables pending purchases, which the real
         * builder requires before build().
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() { }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() { }
    }
}
