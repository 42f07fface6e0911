/*
 * Stand-in for Google Play Billing (not served by any reachable registry). It only lets the app
 * run: it connects, offers one product, holds no purchases and never completes a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** The stand-in never creates a purchase; BillingManager only reads these members. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public List<String> getProducts() {
        return java.util.Collections.emptyList();
    }

    public int getPurchaseState() {
        return 0;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return "";
    }
}
