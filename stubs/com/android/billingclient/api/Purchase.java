/* Stand-in for Google Play Billing (com.android.billingclient.api, not served by any registry): same package, class and member names, only the members the app calls. It answers unpaid: billing unavailable (response code 3), no purchases, no products, never a disconnect. */
package com.android.billingclient.api;

// No purchase is ever made by this stand-in, so nothing creates one.
public final class Purchase {
    private Purchase() {
    }

    public int getPurchaseState() {
        return 0;
    }

    public String getPurchaseToken() {
        return null;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
