/*
 * Stand-in for Google Play Billing (not served by any reachable registry). It only lets the app
 * run: it connects, offers one product, holds no purchases and never completes a purchase.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
