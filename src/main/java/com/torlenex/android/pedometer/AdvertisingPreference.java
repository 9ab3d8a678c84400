package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class AdvertisingPreference extends Preference {

    public AdvertisingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        // Only an Activity context gets the call below; any other context makes the click do
        // nothing. The callback ignores its argument.
        if (context == null) return;

        if (context instanceof Activity) {
            f3.f_2.c((Activity) getContext(), new f3.b_2.a_2() {
                @Override
                public void a(f3.e_2 formError) {
                }
            });
        }
    }
}
