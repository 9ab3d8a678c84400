/* Stand-in for Google Play Billing (com.android.billingclient.api, not served by any registry): same package, class and member names, only the members the app calls. It answers unpaid: billing unavailable (response code 3), no purchases, no products, never a disconnect. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public abstract class BillingClient {
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void endConnection();

    public static final class Builder {
        private Builder() {
        }

        /**
         * The listener is dropped, so no purchase update ever arrives, whereas the real client
         * reports purchase changes to it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new Unavailable();
        }
    }

    // The one client this stand-in builds: Play billing is unavailable on this device.
    private static final class Unavailable extends BillingClient {
        private static final BillingResult BILLING_UNAVAILABLE = new BillingResult(3);

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Calls back at once on the caller's thread with code 3, whereas the real client
            // reports setup later, from its service connection.
            listener.onBillingSetupFinished(BILLING_UNAVAILABLE);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(BILLING_UNAVAILABLE, Collections.<Purchase>emptyList());
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(BILLING_UNAVAILABLE, new QueryProductDetailsResult());
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return BILLING_UNAVAILABLE;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(BILLING_UNAVAILABLE);
        }

        @Override
        public void endConnection() {
        }
    }
}
