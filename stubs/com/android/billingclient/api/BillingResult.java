/*
 * Stand-in for Google Play Billing (not served by any reachable registry). It only lets the app
 * run: it connects, offers one product, holds no purchases and never completes a purchase.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
