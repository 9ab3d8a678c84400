/* Stand-in for Google Play Billing (com.android.billingclient.api, not served by any registry): same package, class and member names, only the members the app calls. It answers unpaid: billing unavailable (response code 3), no purchases, no products, never a disconnect. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
