/* Stand-in for Google Play Billing (com.android.billingclient.api, not served by any registry): same package, class and member names, only the members the app calls. It answers unpaid: billing unavailable (response code 3), no purchases, no products, never a disconnect. */
package com.android.billingclient.api;

// No product is ever found by this stand-in, so nothing creates one.
public final class ProductDetails {
    private ProductDetails() {
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return null;
        }
    }
}
