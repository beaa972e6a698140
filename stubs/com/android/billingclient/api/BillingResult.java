// Stand-in for Play Billing's BillingResult: the Play Store billing service is not available here.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) { this.responseCode = responseCode; }
    public int getResponseCode() { return responseCode; }
}
