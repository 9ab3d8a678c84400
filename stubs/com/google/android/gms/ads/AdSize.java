/* Stand-in for the Google Mobile Ads SDK (not served by any registry): same package, class and member names, only the members the app calls. Banners show nothing; loads never call back. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
