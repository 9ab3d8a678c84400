/* Stand-in for Google UMP consent (com.google.android.ump, not served by any registry): same package, class and member names, only the members the app calls. The consent update succeeds, ads may be requested, and every form is dismissed at once without an error. */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    boolean canRequestAds();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener, OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);
}
