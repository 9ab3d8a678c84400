/* Stand-in for the Google Mobile Ads SDK (not served by any registry): same package, class and member names, only the members the app calls. Banners show nothing; loads never call back. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
