/*
 * Settings preference that opens the User Messaging Platform privacy options form when tapped, so
 * the user can revisit their ad consent choices.
 */
package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdvertisingPreference extends Preference {

    public AdvertisingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        if (context == null) return;

        // The form needs an Activity to host it, so with any other kind of context a tap does
        // nothing. The dismissal callback ignores any FormError it receives.
        if (context instanceof Activity) {
            UserMessagingPlatform.showPrivacyOptionsForm((Activity) getContext(), new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                }
            });
        }
    }
}
