/*
 * A settings entry whose tap opens the purchase screen as a new activity started from the hosting
 * Activity.
 */
package com.torlenex.android.pedometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PurchasingPreference extends Preference {



	public PurchasingPreference(Context context, AttributeSet attrs) {

    super(context, attrs);


}

    @Override
    protected void onClick() {


		Context context = getContext();

		// Launching needs an Activity context here; with any other context the tap does nothing.
		if (context != null && (context instanceof Activity)) {

          Activity activity = (Activity) getContext();

          Intent i = new Intent(activity, PurchaseApp.class);

          activity.startActivity(i);


		}




    }




}
